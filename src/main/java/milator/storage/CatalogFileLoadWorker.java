package milator.storage;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import milator.util.Pair;

/**
 * Reads the catalog of purchasable items that the store wrote to catalog.xml:
 * {@code <catalog><item id="ID" name="NAME"/>...</catalog>}, handed on as a Vector of
 * Pair(id, name).
 */
public class CatalogFileLoadWorker implements Runnable
{
	private String _fileUrl;
	private CatalogFileLoadListener _listener;

	public CatalogFileLoadWorker(String fileUrl, CatalogFileLoadListener listener)
	{
		_fileUrl = fileUrl;
		_listener = listener;
	}

	public void run()
	{
		Vector catalog = new Vector();
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(_fileUrl));
			NodeList items = doc.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++)
			{
				Element item = (Element)items.item(i);
				catalog.addElement(new Pair(item.getAttribute("id"), item.getAttribute("name")));
			}
		}
		catch (Exception ex)
		{
			_listener.catalogFileLoaded(false, null, "Error reading the list of items: " + ex.toString());
			return;
		}
		_listener.catalogFileLoaded(true, catalog, "");
	}
}
