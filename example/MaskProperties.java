import com.mchange.v2.util.PropertiesMasker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Loads a properties file, masks it with PropertiesMasker.DEFAULT and prints
 * one key=value line per key, sorted by key.
 */
public class MaskProperties
{
    public static void main(String[] args) throws IOException
    {
        if (args.length < 1)
        {
            System.err.println("usage: java -cp target/classes example/MaskProperties.java <file.properties>");
            System.exit(1);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            props.load(in);
        }
        // masked returns a separate copy. The test suite checks that the loaded source Properties
        // is left unchanged.
        Properties masked = PropertiesMasker.DEFAULT.masked(props);
        // Properties iterates in hash order, so sorting the keys with a TreeSet keeps the output
        // order stable between runs.
        for (String key : new TreeSet<>(masked.stringPropertyNames()))
            System.out.println(key + "=" + masked.getProperty(key));
    }
}
