/*
 * Turns a DOM element named results into a BudgetRequestResult. parse copies api_version and the
 * three counts from child elements, and passes each budget child to parseBudget, which reads its
 * code and name. All text is gathered by getNodeValue. The single result instance is created in
 * the constructor and reused by every parse call on this parser.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import com.almevex.plugin.apps.BloccoGourmet.entity.Budget;
import com.almevex.plugin.apps.BloccoGourmet.entity.BudgetRequestResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BudgetCodeXmlParser {
	public BudgetRequestResult result;
	
	public BudgetCodeXmlParser(){
		super();
		result = new BudgetRequestResult();
	}
	
	/**
	 * The method returns the unchanged result when the root is not named results. Unknown element
	 * names and non-element children are ignored.
	 */
	public BudgetRequestResult parse(Node node){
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
						// Empty or non-numeric text makes Integer.valueOf throw
						// NumberFormatException.
						result.resultsAvailable = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("results_returned")){
						result.resultsReturned = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("results_start")){
						result.resultsStart = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("budget")){
						Budget budget = parseBudget(n);
						result.resultsBudgetList.add(budget);
					}
					break;
				}
			}
		}
		return result;
	}
	private Budget parseBudget(Node node){
		Budget budget = new Budget();
		NodeList nodeList = node.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++){
			Node n = nodeList.item(i);
			switch(n.getNodeType()){
			case Node.ELEMENT_NODE:
				String name = n.getNodeName();
				if(name.equals("code")){
					budget.code = getNodeValue(n);
				}
				else if(name.equals("name")){
					budget.name = getNodeValue(n);
				}
				break;
			}
		}
		return budget;
	}
	/**
	 * The method concatenates direct text and CDATA children only. Text inside nested elements is
	 * not included.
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
