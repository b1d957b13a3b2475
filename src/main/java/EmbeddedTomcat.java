import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Session;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Embedded;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.tomcat.util.IntrospectionUtils;

/**
 * Contenedor web embebido en las clases propias del cliente, para no tener que instalar nada por parte del cliente
 * y que la aplicacin funcione de forma standalone.
 */

public class EmbeddedTomcat {

  private String path = null;
  private Embedded embedded = null;
  private Host host = null;
  private Context rootcontext;
  static Logger logger = Logger.getLogger(EmbeddedTomcat.class);
  //propiedades de configuracion del contenedor
  private String sPort = "8080";
  private String sHost = "localhost";
  private String sPathApp = "webapps";
  static Properties searchProp = new Properties();

  //cargamos la configuracion inicial
  public EmbeddedTomcat() {
    String sPathA = null;
    String sPortS = null;

    try (InputStream in = this.getClass().getResourceAsStream("EmbeddedTomcat.properties")) {
      // Missing keys keep the defaults of 8080 and webapps. If the resource cannot be read, the
      // error is logged and those defaults stay.
      searchProp.load(in);
      sPathA = searchProp.getProperty("EmbeddedTomcat.pathApp");
      if (sPathA != null) {
        sPathApp = sPathA;
      }
      sPortS = searchProp.getProperty("EmbeddedTomcat.port");
      if (sPortS != null) {
        sPort = sPortS;
      }
    }
        catch(Exception e) {
          System.out.println("\nError al cargar el fichero de propiedades" + e.getMessage());
          logger.fatal("\nError al cargar el fichero de propiedades" + e.getMessage());
        }
  }

  /**
   * Guarda un objeto java en todas las sesiones con la clave dada.
   */
  public void setRootContextSessionAttribute(String name, Object obj) {

  	Session sessions[];
    try {
      // Only sessions that exist at this moment get the attribute, and any failure is silently
      // ignored.
      sessions = rootcontext.getManager().findSessions();
      for (int i=0; i < sessions.length; i++) {
          sessions[i].getSession().setAttribute(name, obj);
      }
    }
    catch (Exception e) {}
  }

  /**
   * Obtiene un objeto java dada una clave
   */
  public Object getRootContextAttribute(String name) {
    return rootcontext.getServletContext().getAttribute(name);
  }

  /**
   * Guarda un objeto con una clave dada
   */
  public void setRootContextAttribute(String name, Object obj) {
    rootcontext.getServletContext().setAttribute(name, obj);
  }

  /**
   * Elimina un objeto con una clave dada
   */
  public void removeRootContextAttribute(String name) {
    rootcontext.getServletContext().removeAttribute(name);
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  private String getAppPath() {
    // For example, a path of /opt/app gives /opt/app/webapps. setPath must be called first.
    return this.path + System.getProperty("file.separator") + sPathApp;
  }

  /**
   * Arranca el contenedor tomcat
   */
  public void startTomcat() throws Exception {
	    embedded = new Embedded();
	    embedded.setCatalinaHome(getPath());
	    Properties properties = new Properties();
	    try (InputStream in = this.getClass().getResourceAsStream("logger.properties")) {
	      properties.load(in);
	    }
	    PropertyConfigurator.configure(properties);
	    //fija el nivel del wrapper de logging
	    logger.setLevel(Level.TRACE);

	    //asigna un realm en memoria al contenedor
	    MemoryRealm memRealm = new MemoryRealm();
	    embedded.setRealm(memRealm);

	    // crea el motor
	    Engine engine = embedded.createEngine();
	    // This must name a host added to this engine: the one created below.
	    engine.setDefaultHost(sHost);

	    System.out.println("\n Arrancando servicio en 'localhost:" + sPort );
	    this.host = embedded.createHost(sHost, getAppPath());
	    engine.addChild(host);

	    //la aplicacion base se llama ROOT
	    rootcontext = embedded.createContext("", getAppPath() + System.getProperty("file.separator") + "ROOT");
	    rootcontext.setReloadable(false);
	    // aade el documento bienvenida
	    rootcontext.addWelcomeFile("index.jsp");
	    host.addChild(rootcontext);

	    //se arrancan las dems aplicaciones
	    for (int i=1; i<6; i++) {
	      System.out.println("\n....Arrancando contexto 'practica" + i + "' \n\t=> " + getAppPath()+System.getProperty("file.separator")+"practica"+i);

	      Context appCtx = embedded.createContext("/practica"+i,getAppPath()+System.getProperty("file.separator")+"practica"+i);
	      appCtx.setPrivileged(false);
	      host.addChild(appCtx);
	    }

	    // Aade el motor
	    embedded.addEngine(engine);

	    // crea el conector http en la direccion local y el puerto configurado
	    Connector connector = null;
	    InetAddress address=null;
	    try {
	      connector = new Connector();
	      connector.setSecure(false);

	      address = InetAddress.getLocalHost();
	      if (address != null) {
	        // The connector listens on the address the local host name resolved to at startup.
	        IntrospectionUtils.setProperty(connector, "address", address.getHostAddress());
	      }

	      IntrospectionUtils.setProperty(connector, "port", sPort);
	    }
	    catch(Exception ex) {
	      // A failure here is printed and stops the startup.
	      ex.printStackTrace();
	      throw ex;
	    }
	    // deshabilita las conexiones dns
	    connector.setEnableLookups(false);
	    embedded.addConnector(connector);
	    embedded.start();

  }

  /**
   * Recarga la aplicacion base que contiene los ficheros de configuracin.
   */
  public void reloadRoot() {
    rootcontext.reload();
  }

  /**
   * Elimina la el contexto base.
   */
  public void removeRoot() {
    // addRoot adds this same context object back.
    host.removeChild(rootcontext);
  }

  /**
   * Aade el contexto base, es decir, vuelve a arrancar la aplicacion base.
   */
  public void addRoot() {
    host.addChild(rootcontext);
  }


  /**
   * Detiene el contenedor web.
   */
  public void stopTomcat() throws Exception {
    // This needs startTomcat to have created the container first.
    embedded.stop();
  }

  /**
   * Registra un contexto web tipo war
   */
  public void registerWAR(String contextPath, String absolutePath) throws Exception {
    Context context = embedded.createContext(contextPath, absolutePath);
    context.setReloadable(false);
    host.addChild(context);
  }

  /**
   * Desregistra un contexto web tipo war
   */
  public void unregisterWAR(String contextPath) throws Exception {
    // This returns null when no context is registered under the path.
    Context context = (Context) host.findChild(contextPath);
    if (context != null) {
      embedded.removeContext(context);
    } else {
      throw new Exception ("Context does not exist for named path : "+contextPath);
    }
  }


  public static void main(String args[]) {
    EmbeddedTomcat tomcat = new EmbeddedTomcat();
    // The absolute path keeps the dot, so /home/u becomes /home/u/. and the app base becomes
    // /home/u/./webapps.
    File dir = new File(".");
    tomcat.setPath(dir.getAbsolutePath());

    try {
      tomcat.startTomcat();
      System.out.println("\n\n.....Servidor arrancado!");
      // los hilos del conector son daemon: se mantiene vivo el proceso hasta que se detenga
      Thread.currentThread().join();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
