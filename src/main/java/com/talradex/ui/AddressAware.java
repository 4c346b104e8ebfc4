/*
 * Lets an implementing class receive the AddressText widget it should use.
 */
package com.talradex.ui;

public interface AddressAware
{
	public void setAddressWidget(AddressText addressText);
}
