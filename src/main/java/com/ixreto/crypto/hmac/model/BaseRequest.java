/*
 * Declares an empty base type that request models such as RecipientItem extend.
 */
package com.ixreto.crypto.hmac.model;

public class BaseRequest {}
