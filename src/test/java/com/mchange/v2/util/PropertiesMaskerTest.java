/*
 * Exercises PropertiesMasker through DEFAULT and the no-argument constructor, caller-supplied
 * transformers with and without a key prefix, name matching in shouldMaskValue, and masking under
 * a Turkish default locale. Inputs come from props and are mostly compared as whole Properties
 * objects, so an extra or missing key fails as surely as a wrong value.
 */
package com.mchange.v2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class PropertiesMaskerTest
{
    private static final String M = MaskUtils.MASK;

    private static Properties props( String... keysAndValues )
    {
        Properties p = new Properties();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2)
            p.setProperty( keysAndValues[i], keysAndValues[i + 1] );
        return p;
    }

    // claims keys ending in ".upper" and uppercases their values
    private static final PropertiesMasker.Transformer UPPER = new PropertiesMasker.Transformer()
    {
        public boolean transforms( PropertiesMasker masker, String key, String rawProp )
        { return key.endsWith( ".upper" ); }

        public String transformValue( PropertiesMasker masker, String key, String rawProp )
        { return rawProp.toUpperCase(); }
    };

    @Test
    public void defaultMasksCopyAndLeavesSourceAlone()
    {
        // "db.password" holds a URL but is replaced whole by the mask because of its key name.
        // "db.url" is only partly masked (userinfo and apiKey). "cache.key" is kept even though
        // its name contains "key".
        Properties src = props( "db.user", "alice",
                                "db.password", "jdbc:pg://u:p@h/db",
                                "db.url", "jdbc:pg://u:p@h/db?apiKey=k",
                                "cache.key", "k1" );
        Properties expected = props( "db.user", "alice",
                                     "db.password", M,
                                     "db.url", "jdbc:pg://u:" + M + "@h/db?apiKey=" + M,
                                     "cache.key", "k1" );
        // The snapshot is taken before masking so that the last assertion can show masked leaves
        // its argument unchanged.
        Properties before = (Properties) src.clone();

        assertEquals( expected, PropertiesMasker.DEFAULT.masked( src ) );
        assertEquals( expected, new PropertiesMasker().masked( src ) );
        assertEquals( before, src );
    }

    @Test
    public void callerTransformersAndPrefix()
    {
        Set<PropertiesMasker.Transformer> ts = new HashSet<>( Arrays.asList( UPPER, PropertiesMasker.DANGEROUS_URL_VALUE_TRANSFORMER ) );
        Properties src = props( "app.password.upper", "p",
                                "app.secret", "s",
                                "app.url", "http://u:p@h/",
                                "app.plain", "v",
                                "other.plain", "v" );

        Properties out = new PropertiesMasker( ts, "app." ).masked( src );
        // Because UPPER claims this key, its value is uppercased instead of being masked for the
        // "password" in the name.
        assertEquals( "P", out.getProperty( "app.password.upper" ) ); // claimed: no name check
        // No transformer claims "app.secret", so the key name alone causes masking.
        assertEquals( M, out.getProperty( "app.secret" ) );
        assertEquals( "http://u:" + M + "@h/", out.getProperty( "app.url" ) );
        assertEquals( "v", out.getProperty( "app.plain" ) );
        // With the "app." prefix, keys outside it are dropped from the result rather than copied
        // unmasked.
        assertNull( out.getProperty( "other.plain" ) );

        // Without a prefix, all five keys are kept.
        assertEquals( 5, new PropertiesMasker( ts ).masked( src ).size() );
    }

    @Test
    public void shouldMaskValueByKeyName()
    {
        // Mixed case and '-' or '_' separators in a key still match a sensitive name.
        assertTrue( PropertiesMasker.DEFAULT.shouldMaskValue( "db.Pass-Word" ) );
        assertTrue( PropertiesMasker.DEFAULT.shouldMaskValue( "API_KEY" ) );
        assertFalse( PropertiesMasker.DEFAULT.shouldMaskValue( "cache.key" ) );
    }

    @Test
    public void capitalIMaskedUnderTurkishDefaultLocale()
    {
        Locale saved = Locale.getDefault();
        // Under tr-TR, default-locale lowercasing turns 'I' into a dotless i. The assertion
        // requires "PRIVATE_KEY" to be masked anyway.
        Locale.setDefault( new Locale( "tr", "TR" ) );
        try
        {
            assertEquals( M, PropertiesMasker.DEFAULT.masked( props( "PRIVATE_KEY", "abc" ) ).getProperty( "PRIVATE_KEY" ) );
        }
        finally
        {
            // Restoring in finally keeps later tests off the Turkish locale even when the
            // assertion fails.
            Locale.setDefault( saved );
        }
    }
}
