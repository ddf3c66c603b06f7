/*
 * Fills an in-memory H2 item table through a MyBatis mapper, hands the resulting session factory
 * to an ItemService, and exposes that service as a bean of a Spring context. start does all the
 * setup and returns the running Tomcat, so tests can pass port 0 and read the chosen port; main
 * only blocks on it. The export servlet configures its LargeExportUtil once, in its constructor,
 * with a date type handler keyed by class name and a single allowed service method.
 */
package renlanor.excel.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

import renlanor.excel.core.largeexporter.mybatis.typehandlers.TypeHandler;
import renlanor.excel.spring.largeexporter.LargeExportUtil;

/**
 * The README's example host: embedded Tomcat with a Spring root web context holding
 * {@link ItemService} over an H2 in-memory table, and a servlet at /export that calls
 * {@link LargeExportUtil#doExport}. The port is the first argument, 8080 when none is given.
 */
public class ExampleServer {

    /**
     * Formats the H2 DATE values of the export.
     */
    public static class DateTypeHandler implements TypeHandler {
        /**
         * Ignores the key and formats the value as year.month.day, so 2024-01-15 becomes
         * "2024.01.15". A value that is not a date makes format throw IllegalArgumentException.
         */
        @Override
        public String getData(String key, Object value) {
            // A new SimpleDateFormat on each call, since one instance must not be used by several
            // threads at once.
            return new SimpleDateFormat("yyyy.MM.dd").format(value);
        }
    }

    /**
     * The controller's part: a signed-in request with a session calls doExport, which may call
     * ItemService.exportItems alone.
     */
    public static class ExportServlet extends HttpServlet {
        /**
         * One util per servlet instance, shared by every request that servlet serves.
         */
        private final LargeExportUtil exportUtil = new LargeExportUtil();

        public ExportServlet() {
            Map<String, Class> typeHandlers = new HashMap<>();
            // Handlers are keyed by the value's class name and given as a handler class, not an
            // instance.
            typeHandlers.put("java.sql.Date", DateTypeHandler.class);
            exportUtil.setResultTypeHandlers(typeHandlers);
            // serviceFn may name only this method; the tests expect any other to be refused.
            exportUtil.setAllowedServiceFns(Collections.singleton("renlanor.excel.example.ItemService.exportItems"));
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Makes sure a session exists before doExport, as the class comment requires.
            request.getSession(true);
            exportUtil.doExport(request, response, "items.xlsx");
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            doGet(request, response);
        }
    }

    public static void main(String[] args) throws Exception {
        // The first argument must be a number, or parseInt throws NumberFormatException.
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving http://localhost:" + tomcat.getConnector().getLocalPort() + "/export");
        // await blocks until the server is shut down.
        tomcat.getServer().await();
    }

    /**
     * Fills the item table and starts Tomcat; port 0 takes a free port.
     *
     * @param port the port on localhost
     * @return the started Tomcat
     */
    public static Tomcat start(int port) throws Exception {
        // The bean supplier returns this one instance, so every lookup gets the service over the
        // filled table.
        ItemService service = new ItemService(createItems());
        GenericWebApplicationContext spring = new GenericWebApplicationContext();
        spring.registerBean(ItemService.class, () -> service);

        Tomcat tomcat = new Tomcat();
        // A fresh temporary base directory, so runs don't share Tomcat work files.
        tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
        tomcat.getConnector().setPort(port);
        // The connector listens on localhost only.
        tomcat.getConnector().setProperty("address", "localhost");
        // The empty context path puts the servlet at /export, and the null docBase means no static
        // files are served.
        Context context = tomcat.addContext("", null);
        // The listener starts the Spring context together with the servlet context, so the root
        // web application context holding ItemService exists before the first export.
        context.addServletContainerInitializer(
                (classes, servletContext) -> servletContext.addListener(new ContextLoaderListener(spring)), null);
        Tomcat.addServlet(context, "export", new ExportServlet());
        context.addServletMappingDecoded("/export", "export");
        tomcat.start();
        return tomcat;
    }

    private static SqlSessionFactory createItems() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes; without
        // it, the table would vanish when the setup session ends.
        PooledDataSource dataSource = new PooledDataSource("org.h2.Driver", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "sa", "");
        Configuration configuration = new Configuration(new Environment("example", new JdbcTransactionFactory(), dataSource));
        configuration.addMapper(ItemService.ItemMapper.class);
        SqlSessionFactory sessionFactory = new SqlSessionFactoryBuilder().build(configuration);

        // Turns the classpath resource into a filesystem path. This only works when the resource
        // lies on disk and not inside a jar.
        String image = Paths.get(ExampleServer.class.getResource("/example/item.png").toURI()).toString();
        // Auto-commit is on, so the inserts are visible to later sessions without an explicit
        // commit.
        try (SqlSession session = sessionFactory.openSession(true)) {
            ItemService.ItemMapper mapper = session.getMapper(ItemService.ItemMapper.class);
            mapper.createTable();
            mapper.insert(item("A-100", "연필", 1200, "2024-01-15", image));
            mapper.insert(item("A-200", "Notebook", 3500, "2024-02-01", image));
            mapper.insert(item("B-300", "Eraser & Cap", 800, "2024-03-20", image));
        }
        return sessionFactory;
    }

    /**
     * regDate is a java.sql.Date, so the export meets that type and the registered DateTypeHandler
     * formats it.
     */
    private static Map<String, Object> item(String itemCd, String itemNm, int price, String regDate, String imgPath) {
        Map<String, Object> item = new HashMap<>();
        item.put("itemCd", itemCd);
        item.put("itemNm", itemNm);
        item.put("price", price);
        item.put("regDate", java.sql.Date.valueOf(regDate));
        item.put("imgPath", imgPath);
        return item;
    }
}
