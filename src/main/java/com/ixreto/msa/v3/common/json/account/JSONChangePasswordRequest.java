/*
 * Password change request fixed at construction; with no accessors, its email and passwords can
 * only be read reflectively.
 */
package com.ixreto.msa.v3.common.json.account;

public class JSONChangePasswordRequest 
{
	private String emailAddress;
	private String currentPassword;
    private String newPassword;
    
	public JSONChangePasswordRequest(String _emailAddress, String _currentPassword, String _newPassword)
	{
		emailAddress = _emailAddress;
		currentPassword = _currentPassword;
		newPassword = _newPassword;  
	}
}
