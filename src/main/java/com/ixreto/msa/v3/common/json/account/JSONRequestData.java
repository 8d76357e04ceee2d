/*
 * Empty abstract base that lets one list hold any kind of login request entry.
 */
package com.ixreto.msa.v3.common.json.account;

abstract class JSONRequestData
{ 
}
