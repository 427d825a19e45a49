package com.mchange.v2.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Many credential keys ("password") and values ("user:password@") need to be
 * masked before logging or reporting. This class can be configured to do
 * that.
 */
public class PropertiesMasker
{
    public interface Transformer
    {
    	/**
    	 * Returning true claims the property: its value is replaced by transformValue, and
    	 * name-based masking is skipped for that key.
    	 */
    	public boolean transforms( PropertiesMasker masker, String key, String rawProp );
        public String transformValue( PropertiesMasker masker, String key, String rawProp );
    }

    public final static Transformer DANGEROUS_URL_VALUE_TRANSFORMER = new Transformer()
    {
    	@Override
        public boolean transforms( PropertiesMasker masker, String key, String rawProp )
        {
            // Keys already masked by name are declined, so they fall through to being masked
            // entirely rather than just having their URL credentials masked.
            if (rawProp == null || key == null || masker.shouldMaskValue( key ))
                return false;

            String maskedVal = MaskUtils.maskUrlCredentials( rawProp );
            // The transformer only claims values that parse as URLs and are actually changed by
            // masking, so ordinary values keep flowing to the name check.
            return (maskedVal != null && !maskedVal.equals( rawProp ));
        }

        @Override
        public String transformValue( PropertiesMasker masker, String key, String rawProp )
        {
            String maskedVal = MaskUtils.maskUrlCredentials( rawProp );
            // Falls back to the raw value when the text has no recognizable scheme, so the method
            // never returns null for a non-null input.
            return maskedVal == null ? rawProp : maskedVal;
        }
    };

    public final static PropertiesMasker DEFAULT = new PropertiesMasker();

    private final Set<Transformer> transformers;
    private final String restrictToPrefix;

    public PropertiesMasker( Set<Transformer> transformers, String restrictToPrefix )
    {
        // The caller's set is copied, so later changes to it don't affect this masker.
        this.transformers = new HashSet<>(transformers);
        this.restrictToPrefix = restrictToPrefix;
    }

    public PropertiesMasker(Set<Transformer> transformers)
    {
        this(transformers, "");
    }

	public PropertiesMasker()
    {
        // By default, only URL credential masking is applied, plus the name-based masking in
        // masked().
        this( Collections.singleton(DANGEROUS_URL_VALUE_TRANSFORMER) );
    }

    public boolean shouldMaskValue(String key)
    {
        for (String mask : MaskUtils.DEFAULT_MASKABLE_LOWERCASE_SUBSTRINGS)
        {
            String keyMod   = MaskUtils.lowercaseLettersDigitsOnly(key);
            String maskMod  = MaskUtils.lowercaseLettersDigitsOnly(mask);
            if ( keyMod.indexOf( maskMod ) >= 0 )
                return true;
        }
        return false;
    }

    /**
     * Copies the input properties, masks them according to this configuration,
     * and returns them.
     *
     * The resulting properties will only include key-value pairs where the key
     * begins with the restrictToPrefix value of this instance (so if that value
     * is "", it will burn cycles but effectively do nothing).
     *
     * @param src the properties
     * @return the masked properties (copied)
     */
    public Properties masked( Properties src )
    {
        Properties out = new Properties();
        // Label used to skip the name check once a transformer has produced the value.
        keys:
        for (String key : src.stringPropertyNames())
        {
        	if (key.startsWith( restrictToPrefix ))
        	{
        		// Set iteration order is unspecified, so when several transformers accept a key,
        		// which one wins is not fixed.
        		for (Transformer t : transformers)
        		{
        			String rawProp = src.getProperty( key );
        			if ( t.transforms( this, key, rawProp ) )
        			{
        				out.setProperty( key, t.transformValue( this, key, rawProp ) );
        				continue keys;
    				}
    			}
        		// Reached only when no transformer claimed the key. Matching names get the fixed
        		// mask, and all others are copied unchanged.
        		if ( this.shouldMaskValue( key ) )
        			out.setProperty( key, MaskUtils.MASK );
        		else
	        		out.setProperty( key, src.getProperty( key ) );
        	}
        }
        return out;
    }
}
