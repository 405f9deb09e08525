/*
 * Converts HTTP bodies to and from JSON with Gson, using a Gson set to the API version that the
 * base class passes to each read or write. getGson caches one Gson per version in this instance's
 * map, and builds a missing one from this instance's builder.
 */
package wang.ramboll.extend.apiversion.http.converter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.Assert;

/**
 * 支持api访问版本控制的json转换器,基于{@link com.google.gson.Gson GSON}实现
 */
public class GsonHttpMessageConverter extends AbstractJsonHttpMessageConverter {

    /**
     * Filled lazily by gsonMapPut, keyed by version, so 1.0 and 1.00 share one entry.
     */
    private Map<Double, Gson> gsonMap = new ConcurrentHashMap<>();

    private GsonBuilder gsonBuilder;

    public GsonHttpMessageConverter(GsonBuilder gsonBuilder) {
        Assert.notNull(gsonBuilder, "A GsonBuilder instance is required");
        this.gsonBuilder = gsonBuilder;
    }

    public GsonHttpMessageConverter() {
        this.gsonBuilder =
                new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public GsonHttpMessageConverter(double defaultApiVersion) {
        Assert.isTrue(defaultApiVersion > 0, "Default api version must bigger than 0.0D");
        this.gsonBuilder =
                new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd HH:mm:ss");
        super.setDefaultApiVersion(defaultApiVersion);
    }


    @Override
    protected Object readInternal(Type type, Reader reader, double apiVersion) throws Exception {
        return getGson(apiVersion).fromJson(reader, type);
    }

    @Override
    protected void writeInternal(Object o, Type type, Writer writer, double apiVersion)
            throws Exception {
        // Passing a parameterized type such as List<Foo> keeps its element type, while other
        // values are written by their runtime class.
        if (type instanceof ParameterizedType) {
            getGson(apiVersion).toJson(o, type, writer);
        } else {
            getGson(apiVersion).toJson(o, writer);
        }
    }

    public Gson getGson(double version) {
        Gson gson = gsonMap.get(version);
        if (gson == null) {
            gson = gsonMapPut(version);
        }
        return gson;
    }

    private synchronized Gson gsonMapPut(double version) {
        // setVersion changes this builder itself, so the builder keeps the last version set.
        Gson gson = this.gsonBuilder.setVersion(version).create();
        gsonMap.put(version, gson);
        return gson;
    }
}
