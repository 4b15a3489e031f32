package org.daltetix.util.jms;

import org.w3c.dom.Element;

/**
 * Produces the messages for one DOM element of a table.
 */
public interface MessageGenerator
{
	/**
	 * Obtiene los mensajes para un nodo de la tabla especificado.
	 * @param e el nodo de la tabla
	 */
	public GenerarNodo.Mensaje[] getMensajes(Element e);
}
