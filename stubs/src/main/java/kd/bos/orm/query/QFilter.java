/*
 * Stand-in for the host platform's query filter: a property, a compare operator and a value.
 */
package kd.bos.orm.query;

import java.util.Objects;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** Only "=" is served: true when the property's value equals the filter's. */
    public boolean test(Object propertyValue) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("compare type not served: " + cp);
        }
        return Objects.equals(propertyValue, value);
    }
}
