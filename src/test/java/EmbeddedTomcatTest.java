/*
 * Integration tests that start one EmbeddedTomcat for the whole class, rooted at the working
 * directory, and exercise it over HTTP on a fixed port. The helpers open, status and body build
 * every request, and body also asserts a 200 before reading. All tests share the one running
 * server, so each test that removes a context adds it back. The class ends by stopping the server
 * and checking that the port refuses connections.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Arranca el contenedor una vez, como main, en el puerto de src/test/resources/EmbeddedTomcat.properties.
 */
public class EmbeddedTomcatTest {

  /**
   * Must match the port the started server listens on, since every URL is built from it.
   */
  static final int PORT = 18080;
  static EmbeddedTomcat tomcat;

  @BeforeClass
  public static void start() throws Exception {
    tomcat = new EmbeddedTomcat();
    tomcat.setPath(new File(".").getAbsolutePath());
    tomcat.startTomcat();
  }

  @AfterClass
  public static void stopTomcatClosesThePort() throws Exception {
    tomcat.stopTomcat();
    try {
      // A successful connect means something still listens, so the test fails; the IOException is
      // the passing case.
      new Socket("localhost", PORT).close();
      fail("port still open");
    } catch (IOException expected) {}
  }

  static HttpURLConnection open(String path) throws IOException {
    return (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
  }

  static int status(String path) throws IOException {
    return open(path).getResponseCode();
  }

  static String body(String path) throws IOException {
    HttpURLConnection c = open(path);
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      // The \A delimiter matches only at input start, so next() returns the whole body as one
      // token; an empty body throws NoSuchElementException.
      return new Scanner(in).useDelimiter("\\A").next();
    }
  }

  @Test
  public void servesRootAndPracticas() throws Exception {
    assertTrue(body("/").contains("ROOT"));
    // Covers practica1 through practica5.
    for (int i = 1; i < 6; i++) {
      assertTrue(body("/practica" + i + "/").contains("practica" + i));
    }
  }

  @Test
  public void rootContextAttributes() {
    tomcat.setRootContextAttribute("k", "v");
    assertEquals("v", tomcat.getRootContextAttribute("k"));
    tomcat.removeRootContextAttribute("k");
    assertNull(tomcat.getRootContextAttribute("k"));
  }

  @Test
  public void sessionAttributeReachesOpenSession() throws Exception {
    String cookie = open("/").getHeaderField("Set-Cookie");
    // Takes the session id between the first '=' and the first ';', so "JSESSIONID=ABC; Path=/"
    // gives "ABC".
    String id = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    tomcat.setRootContextSessionAttribute("user", "ana");
    // Reads the private rootcontext field by reflection to confirm the attribute reached the live
    // session.
    Field root = EmbeddedTomcat.class.getDeclaredField("rootcontext");
    root.setAccessible(true);
    Context context = (Context) root.get(tomcat);
    assertEquals("ana", context.getManager().findSession(id).getSession().getAttribute("user"));
  }

  @Test
  public void reloadRootKeepsServing() throws Exception {
    tomcat.reloadRoot();
    assertTrue(body("/").contains("ROOT"));
  }

  @Test
  public void removeRootAndAddRoot() throws Exception {
    tomcat.removeRoot();
    assertEquals(404, status("/"));
    tomcat.addRoot();
    assertTrue(body("/").contains("ROOT"));
  }

  @Test
  public void registerAndUnregisterWAR() throws Exception {
    File app = new File("target/extra");
    app.mkdirs();
    try (FileWriter w = new FileWriter(new File(app, "hola.txt"))) {
      w.write("hola");
    }
    tomcat.registerWAR("/extra", app.getAbsolutePath());
    assertEquals("hola", body("/extra/hola.txt"));
    tomcat.unregisterWAR("/extra");
    assertEquals(404, status("/extra/hola.txt"));
  }

  @Test
  public void unregisterUnknownPathThrowsAndKeepsRoot() throws Exception {
    try {
      tomcat.unregisterWAR("/nope");
      fail("no exception");
    } catch (Exception e) {
      // The message is compared exactly, so rewording it breaks this test.
      assertEquals("Context does not exist for named path : /nope", e.getMessage());
    }
    // Shows the failed unregister left the root context serving.
    assertEquals(200, status("/"));
  }
}
