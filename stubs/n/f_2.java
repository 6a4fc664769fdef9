// Stand-in for an HTTP client library's converter type under its obfuscated name n.f_2 (no registry
// serves that name): converts a value of one type into another; f_2.a makes converters per type.
package n;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import k.b0;
import k.d0;

public interface f_2<F, T> {
    T convert(F value) throws IOException;

    /** Makes converters for the types it handles; null for a type it does not. */
    abstract class a {
        public f_2<?, b0> requestBodyConverter(Type type, Annotation[] annotations,
                Annotation[] methodAnnotations, s retrofit) {
            return null;
        }

        public f_2<d0, ?> responseBodyConverter(Type type, Annotation[] annotations, s retrofit) {
            return null;
        }
    }
}
