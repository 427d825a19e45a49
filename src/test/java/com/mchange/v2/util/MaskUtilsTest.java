/*
 * Exercises MaskUtils.maskUrlCredentials and lowercaseLettersDigitsOnly by comparing each result
 * with an expected string built from MaskUtils.MASK, so the expectations hold whatever the mask
 * text is. The tests share no mutable state and can run in any order.
 */
package com.mchange.v2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class MaskUtilsTest
{
    private static final String M = MaskUtils.MASK;

    @Test
    public void masksUserinfoPasswordAndCredentialParameters()
    {
        // The password after "u:" in the userinfo is masked. The password and token parameters are
        // masked across both '&' and ';' separators, while user=a is kept. The fragment's
        // password=f is left alone, so only the part before '#' is scanned for parameters.
        assertEquals( "jdbc:mysql://u:" + M + "@h:3306/db?user=a&password=" + M + ";token=" + M + "#password=f",
                      MaskUtils.maskUrlCredentials( "jdbc:mysql://u:p@h:3306/db?user=a&password=b;token=c#password=f" ) );
    }

    @Test
    public void userinfoRules()
    {
        // no colon: the whole userinfo is masked
        assertEquals( "https://" + M + "@h/x", MaskUtils.maskUrlCredentials( "https://tok@h/x" ) );
        // an '@' inside the password is masked with it
        assertEquals( "https://u:" + M + "@h/x", MaskUtils.maskUrlCredentials( "https://u:p@ss@h/x" ) );
        // an '@' after the authority is not userinfo
        assertEquals( "https://h/a@b?to=c@d", MaskUtils.maskUrlCredentials( "https://h/a@b?to=c@d" ) );
    }

    @Test
    public void parameterNameRules()
    {
        // "sig" is masked in both cases, but "signal" is kept, so names are compared whole and
        // case-insensitively, not by prefix.
        assertEquals( "http://h/x?sig=" + M + "&signal=1&SIG=" + M, MaskUtils.maskUrlCredentials( "http://h/x?sig=1&signal=1&SIG=1" ) );
        assertEquals( "http://h/x?key=" + M + "&signature=" + M, MaskUtils.maskUrlCredentials( "http://h/x?key=1&signature=2" ) );
        // a parameter with no '=' has no value to mask
        assertEquals( "http://h/x?password&a=1", MaskUtils.maskUrlCredentials( "http://h/x?password&a=1" ) );
    }

    @Test
    public void bareSchemeMasksOnlyParameters()
    {
        // Without "//" there is no authority, so "u:p@h" stays as written and only the token
        // parameter is masked.
        assertEquals( "mailto:u:p@h?subject=x&token=" + M, MaskUtils.maskUrlCredentials( "mailto:u:p@h?subject=x&token=y" ) );
    }

    @Test
    public void noSchemeBadSchemeAndNullGiveNull()
    {
        assertNull( MaskUtils.maskUrlCredentials( null ) );
        // These three inputs have no scheme, a scheme starting with a digit, and a scheme
        // containing a space; each gives null rather than the input.
        assertNull( MaskUtils.maskUrlCredentials( "password=x" ) );
        assertNull( MaskUtils.maskUrlCredentials( "1a:b?password=x" ) );
        assertNull( MaskUtils.maskUrlCredentials( "a b:c?password=x" ) );
    }

    @Test
    public void lowercaseLettersDigitsOnlyNormalizesNames()
    {
        // Underscore and hyphen are dropped and the letters are lowercased, so "Api_KEY-2" becomes
        // "apikey2".
        assertEquals( "apikey2", MaskUtils.lowercaseLettersDigitsOnly( "Api_KEY-2" ) );
    }
}
