/*
 * Reads and writes at the request's Api-Version header, or at the default version.
 */
package wang.ramboll.extend.apiversion.http.converter;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

import org.springframework.web.context.request.*;

/**
 * 支持api访问版本控制的json转换器基类
 */
public abstract class AbstractJsonHttpMessageConverter
        extends org.springframework.http.converter.json.AbstractJsonHttpMessageConverter {

    /**
     * Used when no servlet request is bound to the current thread or the bound request has no
     * Api-Version header.
     */
    private double defaultApiVersion = 1.0D;

    public void setDefaultApiVersion(double defaultApiVersion) {
        this.defaultApiVersion = defaultApiVersion;
    }

    @Override
    protected Object readInternal(Type type, Reader reader) throws Exception {
        // The version is resolved again on every call, so one converter instance can serve
        // requests at different versions.
        return readInternal(type, reader, apiVersion());
    }

    @Override
    protected void writeInternal(Object o, Type type, Writer writer) throws Exception {
        writeInternal(o, type, writer, apiVersion());
    }

    /**
     * Subclasses receive the already resolved version and never read the request themselves.
     */
    protected abstract Object readInternal(Type type, Reader reader, double apiVersion)
            throws Exception;

    protected abstract void writeInternal(Object o, Type type, Writer writer, double apiVersion)
            throws Exception;

    private double apiVersion() {
        // Only ServletRequestAttributes carry a request to inspect; any other or absent attributes
        // fall through to the default.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes a) {
            String version = a.getRequest().getHeader("Api-Version");
            if (version != null) {
                // A header of "1.1" yields 1.1, while a non-numeric value makes Double.parseDouble
                // throw NumberFormatException.
                return Double.parseDouble(version);
            }
        }
        return defaultApiVersion;
    }
}
