package org.daltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The renderers of the example's render_leaf.conf: FreeMarker, PDF, images and reports.
 */
public class RenderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebTestSupport.start();
    }

    private static void assertAnswer(String answer,String start,String... parts) {
        assertTrue(answer,answer.startsWith(start));
        for (String part:parts)
            assertTrue(part+" in "+answer,answer.contains(part));
    }

    @Test
    public void templateRendersTheGatheredXml() throws Exception {
        assertAnswer(WebTestSupport.requestTyped("/render/sales.fm"),"200\ntext/html;charset=utf-8\n",
                "<h1>Sales 2025</h1>","<tr><td>East</td><td>150</td></tr>","Total: 400");
    }

    @Test
    public void fmOperationFillsItsModelFromItsDataSources() throws Exception {
        assertAnswer(WebTestSupport.request("GET","/render/summary.fm?leaf_title=Spring&leaf_amounts=3,4"),"200\n",
                "<h1>Spring</h1>","<li>3</li>\n<li>4</li>","Total: 7","Value=&quot;Spring&quot;");
    }

    @Test
    public void unknownTemplateIsAnError() throws Exception {
        assertAnswer(WebTestSupport.request("GET","/render/nothing.fm"),"500\n","nothing.ftl");
    }

    @Test
    public void pdfFromTheStylesheetOrTheTemplate() throws Exception {
        assertAnswer(WebTestSupport.requestTyped("/render/sales.pdf"),"200\napplication/pdf\n%PDF-");
        assertAnswer(WebTestSupport.requestTyped("/render/salesfm.pdf"),"200\napplication/pdf\n%PDF-");
        assertAnswer(WebTestSupport.request("GET","/render/salesfm.pdf?showHTMLSource=true"),"200\n<html>","FreeMarker");
        // after a PDF, the same sheet keeps its own output method (html)
        assertAnswer(WebTestSupport.request("GET","/render/sales.pdf?showHTMLSource=true"),"200\n<html>","<META","<br>XSLT");
    }

    @Test
    public void imagesInEachFormatAndSize() throws Exception {
        assertAnswer(WebTestSupport.requestTyped("/render/chart.img?ImageFormat=png"),"200\nimage/png\n\u0089PNG");
        assertAnswer(WebTestSupport.requestTyped("/render/chart.img"),"200\nimage/jpeg\n\u00ff\u00d8\u00ff");
        assertAnswer(WebTestSupport.requestTyped("/render/chart.img?ImageFormat=TIF"),"200\nimage/tiff\nMM\u0000*");
        String png=WebTestSupport.requestTyped("/render/shares.img?ImageFormat=png&HINT_ImageTranscoder.KEY_WIDTH=200");
        int width=png.indexOf("IHDR")+4;
        assertEquals("\u0000\u0000\u0000\u00c8\u0000\u0000\u0000\u0078",png.substring(width,width+8));
    }

    @Test
    public void svgAndItsSourcesAreShown() throws Exception {
        assertAnswer(WebTestSupport.requestTyped("/render/shares.img?showPreSVGSource=true"),"200\ntext/plain",
                "<SALE SHARE=\"30\" AMOUNT=\"120\" REGION=\"North\"/>");
        assertAnswer(WebTestSupport.requestTyped("/render/shares.img?showSVGSource=true"),"200\ntext/plain","<svg","North (30%)");
        assertAnswer(WebTestSupport.requestTyped("/render/chart.img?showXMLSource=true"),"200\ntext/xml","<SALES YEAR=\"2025\">");
        assertAnswer(WebTestSupport.requestTyped("/render/sales.pdf?showTXTSource=true"),"200\ntext/plain","<SALES YEAR=\"2025\">");
    }

    @Test
    public void reportIsCompiledAndExportedInEachFormat() throws Exception {
        new File("src/main/webapp/WEB-INF/render/sales.jasper").delete();
        assertAnswer(WebTestSupport.requestTyped("/render/sales.rpt?ExportFormat=pdf"),"200\napplication/pdf\n%PDF-");
        assertTrue(new File("src/main/webapp/WEB-INF/render/sales.jasper").exists());
        assertAnswer(WebTestSupport.requestTyped("/render/sales.rpt"),"200\ntext/html","<html>","North");
        assertAnswer(WebTestSupport.requestTyped("/render/sales.rpt?ExportFormat=CSV"),"200\ntext/plain","\nNorth,120,30\n");
        assertAnswer(WebTestSupport.requestTyped("/render/sales.rpt?ExportFormat=XLS"),"200\napplication/vnd.ms-excel\n\u00d0\u00cf\u0011\u00e0");
        assertAnswer(WebTestSupport.requestTyped("/render/sales.rpt?ExportFormat=RTF"),"200\napplication/rtf\n{\\rtf1");
        assertTrue(WebTestSupport.requestTyped("/render/sales.rpt?ExportFormat=TXT").matches("(?s)200\ntext/plain.*\n +North +120 +30 .*"));
    }

    @Test
    public void reportErrorsAndShowFlags() throws Exception {
        assertAnswer(WebTestSupport.request("GET","/render/any.rpt"),"500\n","Parameter ReportName must be set");
        assertAnswer(WebTestSupport.request("GET","/render/any.rpt?ReportName=render/missing"),"500\n",
                "Report file does not exist:","render/missing.jrxml");
        assertAnswer(WebTestSupport.request("GET","/render/sales.rpt?showXMLSource=true"),"403\n");
        assertAnswer(WebTestSupport.requestTyped("/render/sales.rpt?showPreJasperSource=true"),"200\ntext/plain",
                "<SALE SHARE=\"13\" AMOUNT=\"50\" REGION=\"West\"/>");
    }
}
