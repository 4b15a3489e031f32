package org.daltetix.example;

import org.daltetix.util.jms.GenerarNodo;
import org.w3c.dom.Element;

/**
 * The example's GenerarNodo (gen_leaf.conf): a TARGET with Codigo and Prefijo generates the page
 * of the operation /Prefijo/Codigo.do into Prefijo/Codigo.html.
 */
public class GenerarPagina extends GenerarNodo {

	public GenerarNodo.Mensaje[] getMensajes(Element e) {
		String path = e.getAttribute("Prefijo") + "/" + e.getAttribute("Codigo");
		return new GenerarNodo.Mensaje[] {
			new GenerarNodo.Mensaje("TARGET_TYPE_GENERATE", "/" + path + ".do", path + ".html")
		};
	}
}
