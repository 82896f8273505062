/*
 * Checked exception that adds no fields or methods to Exception.
 */
package com.ibm.rdm.template.rs;

public class InvalidParameterException extends Exception
{
}
