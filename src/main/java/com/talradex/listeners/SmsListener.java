/*
 * Receives incoming SMS broadcasts and decodes each PDU into a message. For messages whose sender
 * contains one of two numbers, it takes the six digits that start at the first numeric character
 * and passes them to WorldPhone.setPendingTarget. Any exception during parsing is swallowed, so
 * nothing is set.
 */
package com.talradex.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.talradex.WorldPhone;

import org.apache.commons.lang3.math.NumberUtils;

public class SmsListener extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // Other broadcast actions delivered to this receiver are ignored.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) 
        {
            Bundle bundle = intent.getExtras();
            String code = "";            
            if (bundle != null) 
            {
            	try
            	{
	                // A missing "pdus" extra makes pdus.length throw, which lands in the empty
	                // catch below.
	                Object[] pdus = (Object[]) bundle.get("pdus");
	                final SmsMessage[] messages = new SmsMessage[pdus.length];
	                for (int i = 0; i < messages.length; i++) 
	                {
	                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
	                    String sender = messages[i].getOriginatingAddress();
	                    String text  = messages[i].getMessageBody();
	                    
	                    // Spaces are stripped and contains is used, so a sender like "+1 555 000
	                    // 111" still matches.
	                    if(sender.trim().replace(" ","").contains("555000111") || sender.trim().replace(" ","").contains("55500022233"))
	                    {
		                    for (int j=0; j< text.length(); j++)
		                    {
		                    	// Example: "Code is 482913." finds '4' at j=8 and takes "482913".
		                    	// "Call 12 or 345678" stops at '1' because "12 or " isn't all
		                    	// digits, so no code is set.
		                    	if (j+1 < text.length() && NumberUtils.isNumber(text.substring(j,j+1)))
		                    	{
		                    		// digits only, so "12.345" or "12e345" is no code
		                    		if (j+6 <= text.length() && NumberUtils.isDigits(text.substring(j,j+6)))
		                    		{
		                    			code = text.substring(j,j+6);
		                    			WorldPhone.getInstance().setPendingTarget(code);
		                    		}
		                    		break;
		                    	}
		                    }
	                    }
	                    // Stops scanning later PDUs once a code has been found.
	                    if (!code.isEmpty()) break;  
	                } 
            	}
            	catch (Exception e)
            	{
            		
            	}
            }
        }
    }
}
