package gg.miletec.launcher.ui;

import java.io.InputStream;

import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the bundled fonts with the JavaFX font registry.
 *
 * <p>Every font resource that's missing from the classpath is logged but doesn't
 * prevent the launcher from starting.
 *
 * <p>The {@code loaded} flag ensures we only ever register the fonts once per JVM.
 */
public final class Fonts {
    private static final Logger LOG = LoggerFactory.getLogger(Fonts.class);

    private Fonts() {}

    private static boolean loaded;

    private static final String[] FONT_RESOURCES = {
            "/fonts/Orbitron.ttf",
            "/fonts/Rajdhani-Regular.ttf",
            "/fonts/Rajdhani-SemiBold.ttf",
            "/fonts/Rajdhani-Bold.ttf"
    };

    /**
     * Registers every bundled font with the JavaFX registry. Idempotent and safe to
     * call multiple times.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // This is set before loading, so a font that is missing or fails is not retried on later
        // calls.
        loaded = true;

        for (String resource : FONT_RESOURCES) {
            // Each resource has its own try, so one bad file only costs that font. The stream is
            // closed either way.
            try (InputStream in = Fonts.class.getResourceAsStream(resource)) {
                if (in == null) {
                    LOG.warn("Bundled font not found on classpath: {}", resource);
                    continue;
                }
                // The 14 px size only shapes the returned Font. The registered family can be used
                // at other sizes.
                Font font = Font.loadFont(in, 14);
                if (font == null) {
                    LOG.warn("Font failed to register (loadFont returned null): {}", resource);
                } else {
                    LOG.info("Registered font: family='{}' name='{}' from {}",
                            font.getFamily(), font.getName(), resource);
                }
            } catch (Exception e) {
                LOG.warn("Error loading font {}: {}", resource, e.toString());
            }
        }
    }
}
