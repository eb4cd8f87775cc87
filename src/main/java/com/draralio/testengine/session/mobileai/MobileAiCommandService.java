/*
 * Turns the action name into camel case and looks up the matching public method of SessionCommand.
 * Each named argument is converted with Jackson to that parameter's declared generic type, and the
 * method is invoked on the session's command. Its return value comes back in a map under "action"
 * and "result". Parameter names come from reflection, so keys match only when the class files keep
 * real parameter names; otherwise Java reports arg0, arg1 and so on.
 */
package com.draralio.testengine.session.mobileai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.draralio.testengine.session.SessionActionsSource;
import com.draralio.testengine.session.SessionCommand;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs one named action on the session's {@link SessionCommand}: the action is the snake_case name
 * of a command operation (tap, send_keys, page_source_elements ...), matched ignoring case, and the
 * arguments are keyed by that operation's parameter names, converted to their types.
 */
public class MobileAiCommandService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SessionActionsSource session;

    public MobileAiCommandService(SessionActionsSource session) {
        this.session = session;
    }

    public Map<String, Object> execute(String action, Map<String, Object> arguments) throws Exception {
        Method operation = operation(action);
        // A null argument map is treated as empty. A missing key gives null, which convertValue
        // passes through as null.
        Map<String, Object> given = arguments == null ? Map.of() : arguments;
        Parameter[] parameters = operation.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            values[i] = MAPPER.convertValue(given.get(parameters[i].getName()),
                    MAPPER.constructType(parameters[i].getParameterizedType()));
        }
        Object result;
        try {
            // The command is fetched on every execution, which a SessionRunner counts as activity.
            result = operation.invoke(session.command(), values);
        } catch (InvocationTargetException e) {
            // Rethrows the operation's own exception, such as a SessionActionException, instead of
            // the reflection wrapper. A cause that is not an Exception stays wrapped.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("action", action);
        response.put("result", result);
        return response;
    }

    private static Method operation(String action) {
        String name = toCamelCase(action == null ? "" : action);
        for (Method method : SessionCommand.class.getMethods()) {
            // The comparison ignores case, so "SEND_KEYS" becomes "SENDKeys" and still matches
            // sendKeys. Checking the declaring class excludes methods inherited from Object, such
            // as toString.
            if (method.getName().equalsIgnoreCase(name) && method.getDeclaringClass() == SessionCommand.class) {
                return method;
            }
        }
        throw new IllegalArgumentException("unknown mobile AI action: " + action);
    }

    /**
     * Example: "page_source_elements" becomes "pageSourceElements". Consecutive underscores count
     * as one, and a trailing underscore is dropped.
     */
    private static String toCamelCase(String snake) {
        StringBuilder camel = new StringBuilder();
        boolean upper = false;
        for (char c : snake.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                camel.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return camel.toString();
    }
}
