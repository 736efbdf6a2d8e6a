package eu.mimerix.easytranscript3;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Title of the stage a controller is shown in. A value beginning with "%" is the key of the title
 * in the locale bundle (e.g. {@code "%programSettings.Title"}); any other value is the title
 * itself.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StageTitle {

    /**
     * Retained at run time, so the title can be read from the controller class by reflection.
     */
    String value();
}
