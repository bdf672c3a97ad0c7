// Stand-in for the engine's config: the key=value lines of config.ini.
package eldetia.game.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class config {
    private static config instance;

    private final Properties mProperties = new Properties();
    public boolean m_bCheckNetwork = true;

    public static synchronized config GetInstance() {
        if (instance == null) {
            instance = new config();
        }
        return instance;
    }

    public void init(InputStream in) {
        mProperties.clear();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            mProperties.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("config.ini", e);
        }
        m_bCheckNetwork = Boolean.parseBoolean(mProperties.getProperty("CheckNetwork", "true"));
    }

    public String getProperty(String key) {
        return mProperties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return mProperties.getProperty(key, defaultValue);
    }
}
