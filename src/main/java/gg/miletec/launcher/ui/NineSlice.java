package gg.miletec.launcher.ui;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderImage;
import javafx.scene.layout.BorderRepeat;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the UI art as true 9-slice panels: the border is baked as a
 * {@link BorderImage} from PNGs under {@code /images}.
 *
 * <p>9-slicing means the corners and edges are taken in source pixels while the
 * middle is stretched — the resulting border thickness and corner size are stable
 * at any panel size.
 *
 * <p>All builders return {@code null} when an image fails to load; callers should
 * treat null as "skip the styling" rather than as an error.
 */
public final class NineSlice {

    private static final Logger log = LoggerFactory.getLogger(NineSlice.class);

    public static final String PANEL = "/images/ui-panel.png";
    /**
     * Slice inset in source pixels of ui-panel.png, taken from each of the four sides.
     */
    public static final int PANEL_SLICE = 17;
    /** Border thickness in final (scaled) px. */
    public static final double PANEL_WIDTH = 20.0;

    public static final String BUTTON = "/images/ui-button.png";
    public static final String BUTTON_HOVER = "/images/ui-button-hover.png";
    /**
     * Cap width in source pixels of the button art. It is also the base for the drawn cap width.
     */
    public static final int BUTTON_CAP = 19;

    /**
     * Keyed by resource, slices and width, for example "/images/ui-panel.png|17|20.0". Failed
     * loads are not stored, so a missing image is retried on each call.
     */
    private static final Map<String, Border> CACHE = new HashMap<>();

    private NineSlice() {
    }

    /**
     * Border image with the given slice lines on all four sides, stretched to the
     * given border width. The image's middle is also drawn as fill.
     */
    public static Border all(String resource, int slice, double width) {
        return build(resource + "|" + slice + "|" + width, resource,
                new BorderWidths(slice, slice, slice, slice, false, false, false, false),
                new BorderWidths(width));
    }

    /**
     * Border image that only shows caps at each end of a horizontal strip — for
     * buttons and bars that stretch horizontally but keep constant height.
     */
    public static Border horizontal(String resource, int cap, double width) {
        // The "h" marker keeps these keys apart from all() keys with the same numbers. Top and
        // bottom slices and widths are 0, so only the left and right caps are drawn.
        return build(resource + "|h" + cap + "|" + width, resource,
                new BorderWidths(0, cap, 0, cap, false, false, false, false),
                new BorderWidths(0, width, 0, width));
    }

    private static Border build(String key, String resource, BorderWidths slices, BorderWidths widths) {
        Border cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Image image = load(resource);
        if (image == null) {
            return null;
        }
        // filled=true draws the stretched middle as the panel background.
        Border border = new Border(new BorderImage(
                image, widths, Insets.EMPTY, slices, true, BorderRepeat.STRETCH, BorderRepeat.STRETCH));
        CACHE.put(key, border);
        return border;
    }

    private static Image load(String resource) {
        try (InputStream in = NineSlice.class.getResourceAsStream(resource)) {
            if (in == null) {
                log.warn("GUI art not found on classpath: {}", resource);
                return null;
            }
            Image image = new Image(in);
            // A decode failure yields an error Image rather than an exception, so it is checked
            // here.
            return image.isError() ? null : image;
        } catch (Exception e) {
            log.warn("Could not load GUI art {}", resource, e);
            return null;
        }
    }

    /** Applies the panel border to a region (panels, forms, dialogs). */
    public static void panel(Region region) {
        Border border = all(PANEL, PANEL_SLICE, PANEL_WIDTH);
        if (border != null) {
            region.setBorder(border);
        }
    }

    /**
     * Applies the button art (idle + hover) to a button and installs a hover
     * listener that swaps between the two borders.
     */
    public static void button(Region region, double scale) {
        // Drawn cap width and button height scale together. At scale 1.5 the caps are 28.5 px and
        // the button is 57 px tall, and each scale gets its own cache entry.
        Border idle = horizontal(BUTTON, BUTTON_CAP, BUTTON_CAP * scale);
        Border hover = horizontal(BUTTON_HOVER, BUTTON_CAP, BUTTON_CAP * scale);
        if (idle == null || hover == null) {
            return;
        }
        region.setBorder(idle);
        // Button height scales with the art so the caps never get squashed.
        region.setMinHeight(38 * scale);
        region.setPrefHeight(38 * scale);

        region.hoverProperty().addListener((obs, was, isHovered) ->
                region.setBorder(Boolean.TRUE.equals(isHovered) ? hover : idle));
        // A button that becomes disabled falls back to the idle frame so it
        // doesn't keep the hover frame.
        region.disabledProperty().addListener((obs, was, isDisabled) -> {
            if (Boolean.TRUE.equals(isDisabled)) {
                region.setBorder(idle);
            }
        });
    }
}
