package com.raldavio.runtime.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves classes, fields, methods and constructors from signatures of the form "owner name
 * descriptor", separated by single spaces, where the owner uses slashes or dots and the descriptor
 * uses JVM type notation. Method and constructor lookups split the descriptor's parameter list
 * into type strings, map each to a Class and call getDeclared*, so only members declared on that
 * exact class are found, whatever their access.
 */
public class ReflectionUtil {
    public static Constructor getConstructor(String signature) throws ClassNotFoundException, NoSuchMethodException {
        String[] elements = signature.split(" ");
        // The name element is skipped, because constructors are looked up by parameter types
        // alone.
        return getType(elements[0]).getDeclaredConstructor(getParameterTypes(elements[2]));
    }

    private static Class<?> getDescriptorType(String descriptor) throws ClassNotFoundException {
        if (descriptor.startsWith("[")) {
            // Array descriptors suit Class.forName once slashes become dots, e.g.
            // "[Ljava/lang/String;" becomes "[Ljava.lang.String;" and "[I" stays as it is.
            return Class.forName(descriptor.replace('/', '.'));
        } else {
            switch (descriptor) {
                case "Z":
                    return Boolean.TYPE;
                case "S":
                    return Short.TYPE;
                case "C":
                    return Character.TYPE;
                case "B":
                    return Byte.TYPE;
                case "I":
                    return Integer.TYPE;
                case "D":
                    return Double.TYPE;
                case "F":
                    return Float.TYPE;
                case "J":
                    return Long.TYPE;
                case "V":
                    return Void.TYPE;
            }
            // Whatever remains must be an object type "Lpkg/Name;"; any other letter throws
            // ClassNotFoundException.
            if (!descriptor.startsWith("L")) throw new ClassNotFoundException();
            // Strips the leading L and the trailing semicolon, e.g. "Ljava/util/List;" becomes
            // "java.util.List".
            descriptor = descriptor.substring(1, descriptor.length() - 1);
            return Class.forName(descriptor.replace('/', '.'));
        }
    }

    public static Field getField(String signature) throws ClassNotFoundException, NoSuchFieldException {
        String[] elements = signature.split(" ");
        return getType(elements[0]).getDeclaredField(elements[1]);
    }

    public static Method getMethod(String signature) throws ClassNotFoundException, NoSuchMethodException {
        String[] elements = signature.split(" ");
        return getType(elements[0]).getDeclaredMethod(elements[1], getParameterTypes(elements[2]));
    }

    private static Class<?>[] getParameterTypes(String descriptor) throws ClassNotFoundException {
        List<String> parameterTypes = parseMethodDescriptorTypes(descriptor);
        Class<?>[] result = new Class<?>[parameterTypes.size()];
        for (int i = 0; i < parameterTypes.size(); i++) {
            result[i] = getDescriptorType(parameterTypes.get(i));
        }
        return result;
    }

    public static Class<?> getType(String descriptor) throws ClassNotFoundException {
        return Class.forName(descriptor.replace('/', '.'));
    }

    private static List<String> parseMethodDescriptorTypes(String methodDescriptor) {
        List<String> result = new ArrayList<String>();
        int descriptorLength = methodDescriptor.length();
        // Index 0 is taken to be '(' so scanning starts at 1, and from marks where the current
        // type begins, including any leading '[' characters.
        for (int from = 1, i = from; i < descriptorLength; i++) {
            char firstChar = methodDescriptor.charAt(i);
            if (firstChar == ')') break;
            // Array dimensions are stepped over here but kept in the substring, so "[[I" comes out
            // as one entry.
            while (firstChar == '[')
                firstChar = methodDescriptor.charAt(++i);
            switch (firstChar) {
                case 'Z':
                case 'S':
                case 'C':
                case 'B':
                case 'I':
                case 'D':
                case 'F':
                case 'J':
                case 'V':
                    // Worked example: "(I[Ljava/lang/String;J)V" yields "I", "[Ljava/lang/String;"
                    // and "J", then stops at ')'.
                    result.add(methodDescriptor.substring(from, i + 1));
                    from = i + 1;
                    break;
                case 'L':
                    while (firstChar != ';')
                        firstChar = methodDescriptor.charAt(++i);
                    result.add(methodDescriptor.substring(from, i + 1));
                    from = i + 1;
                // The object-type case falls through to here, which only ends the switch.
                default:
                    break;
            }
        }
        return result;
    }
}
