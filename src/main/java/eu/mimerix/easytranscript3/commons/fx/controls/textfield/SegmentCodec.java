/*
 * Converts styled rich-text segments to and from a binary stream for the RichTextFX model. encode
 * writes each segment as UTF strings: the segment class name, the data class name, the data as
 * JAXB XML, and the outer style's CSS. Timestamp and speaker segments add their trimmed text and
 * their own CSS. decode reads the fields back in the same order and accepts only class names found
 * in the two allow-lists. It turns low-confidence segments into plain styled text and rebuilds
 * every style through TextStyleService.fromCss.
 */
package eu.mimerix.easytranscript3.commons.fx.controls.textfield;

import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.service.TextStyleService;

import jakarta.xml.bind.JAXB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.model.Codec;
import org.fxmisc.richtext.model.StyledSegment;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class SegmentCodec implements Codec<StyledSegment<AbstractSegment<?>, TextStyle>> {

    /**
     * Keyed by fully qualified class name; a segment name that is absent here makes decode throw
     * IOException instead of loading a class by that name.
     */
    private static final Map<String, Class<? extends AbstractSegment<?>>> ALLOWED_SEGMENT_CLASSES = Map.of(
            TimestampSegment.class.getName(), TimestampSegment.class,
            SpeakerSegment.class.getName(), SpeakerSegment.class,
            StyledTextSegment.class.getName(), StyledTextSegment.class,
            LowConfidenceSegment.class.getName(), LowConfidenceSegment.class
        );

    /**
     * encode writes the data's runtime class name, so segment data of any type not listed here
     * cannot be decoded.
     */
    private static final Map<String, Class<?>> ALLOWED_DATA_CLASSES = Map.of(
            String.class.getName(), String.class,
            Long.class.getName(), Long.class,
            Integer.class.getName(), Integer.class,
            UUID.class.getName(), UUID.class,
            Object.class.getName(), Object.class,
            LowConfidenceData.class.getName(), LowConfidenceData.class
    );

    private final TextStyleService textStyleService;

    @Override
    public String getName() {
        return "AbstractSegment";
    }

    @Override
    public void encode(DataOutputStream os, StyledSegment<AbstractSegment<?>, TextStyle> styledSeg) throws IOException {
        AbstractSegment<?> seg = styledSeg.getSegment();
        os.writeUTF(seg.getClass().getName());
        os.writeUTF(seg.getData().getClass().getName());
        Writer data2xml = new StringWriter();
        JAXB.marshal(seg.getData(), data2xml);
        os.writeUTF(data2xml.toString());
        String style = styledSeg.getStyle().toCss();
        // writeUTF throws NullPointerException on null, so a style without CSS is written as an
        // empty string.
        if (style == null) {
            style = "";
        }
        os.writeUTF(style);
        // Only these two segment types write two extra strings, and decode reads exactly these two
        // for the same types. Any change on one side must be mirrored on the other, or the next
        // segment is read from the wrong offset.
        if (seg instanceof TimestampSegment ts) {
            os.writeUTF(ts.getRealText().trim());
            os.writeUTF(ts.getTextStyle().toCss());
        } else if (seg instanceof SpeakerSegment ss) {
            os.writeUTF(ss.getRealText().trim());
            os.writeUTF(ss.getTextStyle().toCss());
        }
    }

    @Override
    public StyledSegment<AbstractSegment<?>, TextStyle> decode(DataInputStream is) throws IOException {
        // The read order must match encode: segment type, data type, XML, then style.
        String segmentType = is.readUTF();
        String dataType = is.readUTF();
        String xmlData = is.readUTF();
        String style = is.readUTF();
        Class<? extends AbstractSegment<?>> segClass = resolveSegmentClass(segmentType);
        Class<?> dataClass = resolveDataClass(dataType);
        try {
            Reader xml2data = new StringReader(xmlData);
            // JAXB.unmarshal reports malformed XML with an unchecked exception, which the
            // RuntimeException handler below wraps in an IOException.
            Object data = JAXB.unmarshal(xml2data, dataClass);
            if (segClass.equals(TimestampSegment.class)) {
                String text = is.readUTF();
                String css = is.readUTF();
                TextStyle tsStyle = textStyleService.fromCss(css);
                return new StyledSegment<>(new TimestampSegment(data, text, tsStyle), textStyleService.fromCss(style));
            } else if (segClass.equals(SpeakerSegment.class)) {
                String name = is.readUTF();
                String css = is.readUTF();
                TextStyle spStyle = textStyleService.fromCss(css);
                return new StyledSegment<>(new SpeakerSegment(data, name, spStyle), textStyleService.fromCss(style));
            } else if (segClass.equals(LowConfidenceSegment.class)) {
                // Low-confidence words are pasted as plain styled text
                segClass = StyledTextSegment.class;
                // Object.class makes getConstructor look up a single-Object constructor on
                // StyledTextSegment. If the data is not LowConfidenceData, the cast fails and the
                // error surfaces as an IOException.
                dataClass = Object.class;
                data = ((LowConfidenceData) data).getWord();
            }
            // Segment types not returned above, here StyledTextSegment and converted
            // low-confidence segments, are built reflectively from their data.
            Constructor<? extends AbstractSegment<?>> constructor = getConstructor(segClass, dataClass);
            return new StyledSegment<>(constructor.newInstance(data), textStyleService.fromCss(style));
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Failed to decode segment type=" + segmentType + " dataType=" + dataType, ex);
        } catch (RuntimeException ex) {
            throw new IOException("Failed to unmarshal segment payload type=" + segmentType + " dataType=" + dataType, ex);
        }
    }

    private static Class<? extends AbstractSegment<?>> resolveSegmentClass(String segmentType) throws IOException {
        Class<? extends AbstractSegment<?>> cls = ALLOWED_SEGMENT_CLASSES.get(segmentType);
        if (cls == null) {
            throw new IOException("Refusing to load disallowed segment class: " + segmentType);
        }
        return cls;
    }

    private static Class<?> resolveDataClass(String dataType) throws IOException {
        Class<?> cls = ALLOWED_DATA_CLASSES.get(dataType);
        if (cls == null) {
            throw new IOException("Refusing to load disallowed segment data class: " + dataType);
        }
        return cls;
    }

    /**
     * Prefers a constructor that takes the exact data class and falls back to one taking Object.
     * For example, String data first tries (String), then (Object). If neither exists,
     * NoSuchMethodException reaches decode, which wraps it in an IOException.
     */
    @NotNull
    private static Constructor<? extends AbstractSegment<?>> getConstructor(Class<? extends AbstractSegment<?>> segClass, Class<?> dataClass)
            throws NoSuchMethodException {
        Constructor<? extends AbstractSegment<?>> constructor;
        try {
            constructor = segClass.getConstructor(dataClass);
        } catch (NoSuchMethodException ex) {
            constructor = segClass.getConstructor(Object.class);
        }
        return constructor;
    }

}
