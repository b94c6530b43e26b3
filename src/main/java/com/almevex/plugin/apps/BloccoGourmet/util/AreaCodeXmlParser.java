/*
 * Turns a DOM element named results into an AreaRequestResult. parse walks the element's child
 * elements, copies api_version and the three result counts, and builds a SmallArea for each
 * small_area child. parseSmallArea reads code and name, and sends large_area and middle_area
 * children to parseLargeMiddleArea. Every text value comes from getNodeValue. The result object is
 * created once per parser, so repeated parse calls fill the same instance.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.Area;
import com.almevex.plugin.apps.BloccoGourmet.entity.AreaRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.SmallArea;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AreaCodeXmlParser {
	public AreaRequestResult result;
	
	public AreaCodeXmlParser(){
		super();
		result = new AreaRequestResult();
	}
	
	/**
	 * A node not named results leaves the result untouched and returns it as it is. Children that
	 * are not elements, such as whitespace text between tags, are skipped.
	 */
	public AreaRequestResult parse(Node node){
		if(node.getNodeName().equals("results")){
			NodeList nodeList = node.getChildNodes();
			for(int i=0; i<nodeList.getLength(); i++){
				Node n = nodeList.item(i);
				switch(n.getNodeType()){
				case Node.ELEMENT_NODE:
					String name = n.getNodeName();
					if(name.equals("api_version")){
						result.apiVersion = getNodeValue(n);
					}
					else if(name.equals("results_available")){
						// Integer.valueOf throws NumberFormatException when the collected text is
						// empty or is not a decimal integer, for example when the element has no
						// text children.
						result.resultsAvailable = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("results_returned")){
						result.resultsReturned = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("results_start")){
						result.resultsStart = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("small_area")){
						SmallArea sa = parseSmallArea(n);
						result.resultsAreaCodeTree.registerSmallArea(sa);
					}
					break;
				}
			}
		}
		return result;
	}
	private SmallArea parseSmallArea(Node node){
		SmallArea sa = new SmallArea();
		NodeList nodeList = node.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++){
			Node n = nodeList.item(i);
			switch(n.getNodeType()){
			case Node.ELEMENT_NODE:
				String name = n.getNodeName();
				if(name.equals("code")){
					sa.code = getNodeValue(n);
				}
				else if(name.equals("name")){
					sa.name = getNodeValue(n);
				}
				else if(name.equals("large_area")){
					sa.largeArea = parseLargeMiddleArea(n);
					// The level is stamped here because parseLargeMiddleArea reads both element
					// kinds the same way and cannot tell which one it was given.
					sa.largeArea.level = Constants.LARGE_AREA;
				}
				else if(name.equals("middle_area")){
					sa.middleArea = parseLargeMiddleArea(n);
					sa.middleArea.level = Constants.MIDDLE_AREA;
				}
				break;
			}
		}
		return sa;
	}
	private Area parseLargeMiddleArea(Node node){
		Area area = new Area();
		NodeList nodeList = node.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++){
			Node n = nodeList.item(i);
			switch(n.getNodeType()){
			case Node.ELEMENT_NODE:
				String name = n.getNodeName();
				if(name.equals("code")){
					area.code = getNodeValue(n);
				}
				else if(name.equals("name")){
					area.name = getNodeValue(n);
				}
				break;
			}
		}
		return area;
	}
	/**
	 * Only direct text and CDATA children count, joined in document order, so
	 * <code>A<![CDATA[B]]></code> yields AB. An element with no text children yields an empty
	 * string.
	 */
	private String getNodeValue(Node node){
		StringBuilder builder = new StringBuilder();
		NodeList nodeList = node.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++){
			Node n = nodeList.item(i);
			switch(n.getNodeType()){
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				builder.append(n.getNodeValue());
				break;
			}
		}
		return builder.toString();
	}
}
