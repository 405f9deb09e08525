/*
 * Tests that the Gson converter applies a per-request API version. A helper binds a mock servlet
 * request, optionally carrying an Api-Version header, to the current thread; then a model whose
 * single field is marked @Since(1.1) is read or written. At 1.1 the field is read and written,
 * while at 1.0 Gson skips it. Further tests cover the constructor's default version, malformed
 * input and a supplied GsonBuilder.
 */
package wang.ramboll.extend.apiversion.http.converter;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Since;

import org.junit.Test;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.mock.http.*;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.*;

public class GsonHttpMessageConverterTest {

    static class Model {
        @Since(1.1)
        int b = 1;
    }

    private GsonHttpMessageConverter converter = new GsonHttpMessageConverter();

    /**
     * RequestContextHolder state is per thread and is not reset between tests, so a test that
     * skips this call sees whatever an earlier test bound.
     */
    private void request(String version) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (version != null) {
            request.addHeader("Api-Version", version);
        }
        // With no header added, the converter falls back to its default version.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    private int read(String json) throws Exception {
        return ((Model) converter.read(Model.class, new MockHttpInputMessage(json.getBytes()))).b;
    }

    private String write(String version) throws Exception {
        request(version);
        MockHttpOutputMessage output = new MockHttpOutputMessage();
        converter.write(new Model(), null, output);
        return output.getBodyAsString();
    }

    @Test
    public void readsAtRequestedVersion() throws Exception {
        request("1.1");
        assertEquals(2, read("{\"b\":2}"));
        request("1.0");
        // At 1.0 the incoming "b" is ignored, so the field keeps its initializer value 1 rather
        // than 2.
        assertEquals(1, read("{\"b\":2}"));
    }

    @Test
    public void writesAtRequestedVersion() throws Exception {
        assertEquals("{\"b\":1}", write("1.1"));
        // Since 1.0 is below the @Since(1.1) mark, "b" is left out and only the empty object
        // remains.
        assertEquals("{}", write("1.0"));
    }

    @Test
    public void usesDefaultVersionWithoutHeader() throws Exception {
        // No header is sent, so the 1.1 given here is what lets "b" be written.
        converter = new GsonHttpMessageConverter(1.1);
        assertEquals("{\"b\":1}", write(null));
    }

    @Test(expected = HttpMessageNotReadableException.class)
    public void malformedBodyIsNotReadable() throws Exception {
        // The truncated object must surface as HttpMessageNotReadableException.
        read("{");
    }

    @Test
    public void eachConverterUsesItsOwnBuilder() throws Exception {
        assertEquals("{\"b\":1}", write("1.1"));
        // At the same version 1.1, only the supplied builder's pretty printing changes the output
        // layout.
        converter = new GsonHttpMessageConverter(new GsonBuilder().setPrettyPrinting());
        assertEquals("{\n  \"b\": 1\n}", write("1.1"));
    }
}
