package v3;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Stand-in for a field annotation left by the code shrinker under this shortened name; it carries nothing. */
@Target(ElementType.FIELD)
public @interface SerializedField
{
}
