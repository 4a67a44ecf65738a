/*
 * Stand-in for the outside host module's MessageUtils: formats a message of the application's
 * messages bundle (src/main/resources/messages.properties).
 */
package com.ti.eps.nav.host;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class MessageUtils
{
    private MessageUtils()
    {
    }

    public static String formatMessage( String key, Object[] args )
    {
        return MessageFormat.format( ResourceBundle.getBundle( "messages" ).getString( key ), args );
    }
}
