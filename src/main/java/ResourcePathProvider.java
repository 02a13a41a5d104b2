import java.io.InputStream;

/**
 * Where ResourceLoader finds its files: the application's own jar.
 */
public final class ResourcePathProvider {
    public static InputStream openResource(String path) {
        return ResourcePathProvider.class.getResourceAsStream(path);
    }
}
