package org.daltetix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Editing a *leaf.conf while the server runs reconfigures the manager (its sentinel looks every
 * 30 s). The file is given back its text afterwards with the date that the new sentinel knows.
 */
public class WebReloadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebTestSupport.start();
    }

    @Test
    public void editedDescriptorServesItsNewOperationWithoutRestart() throws Exception {
        File conf=new File("src/main/webapp/WEB-INF/web_leaf.conf");
        String text=new String(Files.readAllBytes(conf.toPath()),"UTF-8");
        assertTrue(WebTestSupport.request("GET","/reloaded.web").startsWith("400\n"));
        try {
            Files.write(conf.toPath(),text.replace("    <!-- raw XML","    <OPERATION NAME=\"reloaded\" "
                    +"CLASS=\"org.daltetix.impl.ForwardOperation\" SUFFIX=\"web\" UI_URL=\"/web/hello.jsp\"/>\n"
                    +"    <!-- raw XML").getBytes("UTF-8"));
            String answer="";
            for (int i=0;i<40 && !answer.startsWith("200\n");i++) {
                Thread.sleep(2000);
                answer=WebTestSupport.request("GET","/reloaded.web");
            }
            assertTrue(answer,answer.startsWith("200\n") && answer.contains("requests=1 "));
        } finally {
            long edited=conf.lastModified();
            Files.write(conf.toPath(),text.getBytes("UTF-8"));
            conf.setLastModified(edited);
        }
    }
}
