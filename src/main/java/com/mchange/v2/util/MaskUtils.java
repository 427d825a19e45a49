package com.mchange.v2.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Convenience methods and configuration for masking
 * values like passwords or tokens whose toString() 
 * methods might otherwise cause them appear
 * in logs.
 */
public final class MaskUtils
{
    //MT: thread-safe
    public final static Set<String> DEFAULT_MASKABLE_LOWERCASE_SUBSTRINGS;

    static
    {
        Set<String> normal = new HashSet<>();
        normal.add("secret");
        normal.add("private");
        normal.add("cred");
        normal.add("pass");
        normal.add("pwd");
        normal.add("token");
        normal.add("session");
        normal.add("auth");
        normal.add("bearer");
        normal.add("salt");

        normal.add("apikey");
        normal.add("accesskey");
        normal.add("accountkey");

        normal.add("webhook");

        DEFAULT_MASKABLE_LOWERCASE_SUBSTRINGS = Collections.unmodifiableSet(normal);
    }

    public final static Set<String> DEFAULT_MASKABLE_LOWERCASE_URL_PARAM_SUBSTRINGS;

    static
    {
        // Extends the general substrings with "key" and "signature", which are treated as
        // credentials only in URL parameter names, so a property key containing "key" is not
        // masked by name alone.
        Set<String> normal = new HashSet<>( DEFAULT_MASKABLE_LOWERCASE_SUBSTRINGS );
        normal.add("key");
        normal.add("signature");
        DEFAULT_MASKABLE_LOWERCASE_URL_PARAM_SUBSTRINGS = Collections.unmodifiableSet(normal);
    }

    public final static Set<String> DEFAULT_MASKABLE_LOWERCASE_URL_PARAM_EXACT_NAMES;

    static
    {
        // Matched whole after normalization, because "sig" as a substring would also match
        // unrelated parameter names.
        Set<String> exact = new HashSet<String>();
        exact.add("sig");
        DEFAULT_MASKABLE_LOWERCASE_URL_PARAM_EXACT_NAMES = Collections.unmodifiableSet( exact );
    }

    public final static String MASK = "******"; // fixed-length mask, so the length of the original value isn't revealed

    static boolean maskableName(String name, Set<String> maskableSubstrings)
    {
        // The name is normalized to lowercase letters and digits, so "API_KEY", "api-key" and
        // "ApiKey" all become "apikey" and hit the same entry.
        String test = lowercaseLettersDigitsOnly(name);
        for (String mask : maskableSubstrings)
        {
            // Entries are normalized the same way, so an entry with punctuation or capitals still
            // compares against the normalized name.
            String maskLC = lowercaseLettersDigitsOnly(mask);
            if ( test.indexOf( maskLC ) >= 0 )
                return true;
        }
        return false;
    }

    static boolean maskableNameExactly(String name, Set<String> maskableExactly)
    {
        String test = lowercaseLettersDigitsOnly(name);
        for (String mask : maskableExactly)
        {
            String maskLC = lowercaseLettersDigitsOnly(mask);
            // Equality after normalization, so "Sig" and "s-i-g" match "sig" but "signal" does
            // not.
            if ( test.equals(maskLC) )
                return true;
        }
        return false;
    }

    private static final String SCHEME_SEP = "://";

    /**
     * Credential masking in URL-style values. Masks userinfo after :// and replaces parameter
     * values with MASK if the parameter name looks like a credential (key, secret, pass, token,
     * signature, and similar).
     *
     * @param url URL to mask
     * @return null if url==null or no scheme can be found, the url with masked userinfo if applicable, and the url with masked
     *         : params (preceding ; ? &) if the name is likely a credential, and unmodified otherwise.
     */
    // MT: thread-safe
    public static String maskUrlCredentials( String url )
    {
        // A null input gives null, which is also what a string with no recognizable scheme yields.
        if (url == null)
    	return null;
        else
    	{
    	    int xscheme = url.indexOf(SCHEME_SEP);
    	    // Without "://" there is no authority part to hold userinfo, so only parameters after
    	    // a plain scheme such as "mailto:" are masked.
    	    if (xscheme < 0)
    	    	return maskSchemeOnlyUrlCredentials(url);
            else
            {
                StringBuilder sb = new StringBuilder(url.length() + 16); //add capacity for a few password masks, so no copying occurs
                int xstart = xscheme + SCHEME_SEP.length();
                int xend = xstart;
                for (int len = url.length(); xend < len; ++xend)
                {
                    // The authority always stops at the first '/', '?', ';' or '#', so an '@'
                    // after any of them is never treated as userinfo.
                    if ("/?;#".indexOf(url.charAt(xend)) >= 0)
                        break;
                }
                // we append the url prefix up to the userinfo
                sb.append(url,0,xstart);

                String userinfo = url.substring(xstart, xend);
                sb.append(maskUserInfo(userinfo));
                String params = url.substring(xend);
                sb.append(maskParameters(params));
                return sb.toString();
            }
	    }
    }

    private static String maskSchemeOnlyUrlCredentials( String url )
    {
        // Everything up to and including the scheme's colon is kept. A negative value means the
        // text doesn't start like a scheme, and the caller then returns null.
        int schemeLength = schemeEnd(url);
        if (schemeLength < 0)
            return null;
        else
            return url.substring(0, schemeLength) + maskParameters(url.substring(schemeLength));
    }

    private static int schemeEnd(String url)
    {
        int colon = url.indexOf(':');
        // A scheme must start with a letter and be nonempty, so ":x" and "1a:b" are rejected.
        if (colon < 1 || !Character.isLetter(url.charAt(0)))
            return -1;

        for (int i = 1; i < colon; ++i)
        {
            char c = url.charAt(i);
            // After the first letter, only letters, digits, '+', '-' and '.' are accepted in the
            // scheme, so "a b:c" gives -1.
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
                return -1;
        }
        return colon + 1;
    }

    private static String maskUserInfo(String s)
    {
        // The last '@' ends the userinfo, so an '@' inside the password is masked along with it.
        int xatSign = s.lastIndexOf('@');
        if (xatSign < 0)
            return s;
        else
        {
            // we have userinfo
            String userInfo = s.substring(0,xatSign);
            String afterUserInfo = s.substring(xatSign);

            int xcolon = userInfo.indexOf(':');
            // The user name before the first colon stays readable and the rest becomes MASK.
            // "u:p@h" becomes "u:******@h", and "tok@h" with no colon becomes "******@h".
            userInfo = (xcolon < 0 ? MASK : userInfo.substring(0, xcolon) + ':' + MASK);
            return userInfo + afterUserInfo;
        }
    }

    private static String maskParameters( String s )
    {
        if(s.length() == 0)
            return s;

        // find end of query params, the fragment (if any) is left as is
        int xfirstNotParams = s.indexOf('#');

        // Only the text before '#' is scanned. The fragment is appended unchanged.
        String params = xfirstNotParams < 0 ? s : s.substring(0, xfirstNotParams);
        String nonParams = xfirstNotParams < 0 ? "" : s.substring( xfirstNotParams );

        // Rebuild the query string, parameter by parameter, masking out potential credential values

        StringBuilder sb = new StringBuilder(params.length() + 16);

        // We'll go through all params char-by-char, extracting param-by-param
        for (int i = 0, len = params.length(); i< len;)
        {
            // Characters up to and including the next '?', '&' or ';' are copied as is, so path
            // text before the first separator passes through untouched.
            while (i < len)
            {
                char c = params.charAt(i);
                sb.append(c);
                ++i;
                if ("?&;".indexOf( c ) >= 0)
                    break;
            }
            // now we're in a parameter. keep going until the next separator
            int start = i;
            // The parameter extends to the next separator or the end. An empty parameter, as in
            // "a&&b", gives an empty string.
            for ( ; i < len; ++i)
            {
                if ( "?&;".indexOf( params.charAt( i ) ) >= 0 )
                    break;
            }
            // Masking happens per parameter, so "?user=a&password=b" becomes
            // "?user=a&password=******".
            sb.append(maskParameter(params.substring(start,i)));
        }
        sb.append( nonParams );
        return sb.toString();
    }

    private static String maskParameter( String parameter )
    {
        int xequals = parameter.indexOf('=');
        // Flags like "?debug" have no value to mask.
        if ( xequals < 0 )
            return parameter; // unlikely, but give up
        else
        {
            // The name is taken up to the first '='. A value containing '=' is replaced as a
            // whole.
            String paramName = parameter.substring( 0, xequals );
            if ( maskableName( paramName, DEFAULT_MASKABLE_LOWERCASE_URL_PARAM_SUBSTRINGS ) ||
                 maskableNameExactly( paramName, DEFAULT_MASKABLE_LOWERCASE_URL_PARAM_EXACT_NAMES ) )
                return paramName + '=' + MASK;
            else
                return parameter;
        }
    }

    /**
     * returns a lower case string that eliminates any thing other than
     * letters and digits
     *
     * @param s the string to treat.
     * @return a lower case string that eliminates any thing other than
     *         letters and digits
     */
    public static String lowercaseLettersDigitsOnly( String s )
    {
        // Lowercasing uses Locale.ROOT, so the result doesn't depend on the default locale,
        // before the non-alphanumeric characters are dropped.
        s = s.toLowerCase(Locale.ROOT);
        int len = s.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; ++i)
        {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c))
                sb.append(c);
        }
        return sb.toString();
    }

    private MaskUtils(){}

}
