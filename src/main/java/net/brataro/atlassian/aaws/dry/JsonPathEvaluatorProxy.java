/*
 * Builds dynamic proxies that act as another interface, typically Map, and also answer json(path)
 * queries. Each handler keeps the data twice: as a Java object for forwarded interface calls and
 * as indented JSON text for JSONPath reads. The constructor derives one of these from the other.
 * invoke routes json to a JSONPath lookup, answers equals, hashCode and toString itself, and
 * forwards every other call to the wrapped object.
 */
package net.brataro.atlassian.aaws.dry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPathEvaluatorProxy implements InvocationHandler {
    
    private static final Logger log = LoggerFactory.getLogger( JsonPathEvaluatorProxy.class );
            
    /**
     * Both fields are set in each constructor; when conversion fails, one of them holds a fallback
     * instead of converted data.
     */
    private final Object proxiedObject;
    private final String proxiedJson;
    
    public JsonPathEvaluatorProxy( Object proxiedObject ) {

        this.proxiedObject = proxiedObject;

        DefaultPrettyPrinter pp = new DefaultPrettyPrinter().withObjectIndenter( new DefaultIndenter( "  ", "\n" ) );
        ObjectWriter w = new ObjectMapper().writer( pp );

        String output = "";
        try {
            // Jackson writes the object with two-space indentation; if that fails, proxiedJson
            // stays empty.
            output = w.writeValueAsString( proxiedObject );
        } catch( JsonProcessingException e ){
            log.error( "Could not convert proxiedObject to JSON representation", e );
        }

        proxiedJson = output;
    }

    public JsonPathEvaluatorProxy( String proxiedJson ) {

        this.proxiedJson = proxiedJson;

        Object obj = new Object();
        try {
            // On a parse failure proxiedObject stays a bare Object, so forwarded Map calls then
            // have no map behind them.
            obj = new ObjectMapper().readValue( proxiedJson, Object.class );
        } catch( Exception e ){
            log.error( "Could not convert proxied JSON to object representation", e );
        }

        proxiedObject = obj;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final String methodName = method.getName();
        if ("json".equals(methodName))
            return json((String) args[0]);
        else if (Object.class == method.getDeclaringClass()) { // methods declared by Object
            // Identity-based equals and hashCode keep these calls from being forwarded; toString
            // returns the JSON text.
            if ("equals".equals(methodName))
                return proxy == args[0];
            else if ("hashCode".equals(methodName))
                return System.identityHashCode(proxy);
            else if ("toString".equals(methodName))
                return proxiedJson;
            else
                throw new IllegalStateException(String.valueOf(method));
        } else
            return method.invoke(proxiedObject, args);
    }

    /**
     * Parses proxiedJson again on every call. A value that is found comes back as pretty-printed
     * JSON, so a string leaf abc returns "\"abc\"". A missing leaf, or a bad path under
     * SUPPRESS_EXCEPTIONS, reads as null, and the path itself is returned: json("$.nope") yields
     * "$.nope". The path is also returned if stringifying fails.
     */
    private String json(String jsonPath) {

        // Do not throw exceptions; default to null value
        Configuration conf = Configuration.defaultConfiguration().addOptions( Option.SUPPRESS_EXCEPTIONS, Option.DEFAULT_PATH_LEAF_TO_NULL );

        DocumentContext ctx = JsonPath.parse( proxiedJson, conf );

        Object readValue = ctx.read( jsonPath );

        if( null != readValue ) {

            DefaultPrettyPrinter pp = new DefaultPrettyPrinter().withObjectIndenter( new DefaultIndenter( "  ", "\n" ) );
            ObjectWriter w = new ObjectMapper().writer( pp );

            try {
                jsonPath = w.writeValueAsString( readValue );
            } catch( JsonProcessingException e ){
                log.warn( "Failed to stringify JSONPath lookup result", e );
            }

        }
        return jsonPath;
    }

    /**
     * Overloads for the common case where the proxy should also behave as a Map.
     */
    public static JsonPathEvaluator createJsonPathEvaluatorProxyForMap( Object proxyObject ) {
        return createJsonPathEvaluatorProxy( proxyObject, new Class[]{ Map.class } );
    }

    public static JsonPathEvaluator createJsonPathEvaluatorProxyForMap( String jsonString ) {
        return createJsonPathEvaluatorProxy( jsonString, new Class[]{ Map.class } );
    }

    public static JsonPathEvaluator createJsonPathEvaluatorProxy(Object proxyObject, Class<?> [] interfaces) {

        // Copies the caller's array before appending JsonPathEvaluator, so {Map.class} becomes
        // {Map.class, JsonPathEvaluator.class} and the caller's array is left untouched.
        interfaces = Arrays.copyOf( interfaces, interfaces.length + 1 );
        interfaces[interfaces.length - 1] = JsonPathEvaluator.class;

        // Each listed interface must be visible from JsonPathEvaluator's class loader, or
        // Proxy.newProxyInstance throws IllegalArgumentException.
        return (JsonPathEvaluator) Proxy.newProxyInstance(JsonPathEvaluator.class.getClassLoader(), interfaces,
                new JsonPathEvaluatorProxy( proxyObject ) );

    } // createJsonPathEvaluatorProxy

    public static JsonPathEvaluator createJsonPathEvaluatorProxy(String jsonString, Class<?> [] interfaces) {

        interfaces = Arrays.copyOf( interfaces, interfaces.length + 1 );
        interfaces[interfaces.length - 1] = JsonPathEvaluator.class;

        return (JsonPathEvaluator) Proxy.newProxyInstance(JsonPathEvaluator.class.getClassLoader(), interfaces,
                new JsonPathEvaluatorProxy( jsonString ) );

    } // createJsonPathEvaluatorProxy

}
