// Stand-in for the crypto library's reflection helper (iaik.xsect.com.fourthpass): a public method by name and parameter types.
package iaik.xsect.com.fourthpass;

import java.lang.reflect.Method;

public class ReflectionUtil {
    public static Method getMethod(Class c, String name, Class[] parameterTypes) throws NoSuchMethodException {
        return c.getMethod(name, parameterTypes);
    }
}
