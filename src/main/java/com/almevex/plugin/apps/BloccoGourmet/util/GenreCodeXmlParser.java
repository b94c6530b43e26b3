/*
 * Turns a DOM element named results into a GenreRequestResult. parse fills api_version and the
 * three counts, and parseGenre builds a Genre from the code and name of each genre child. Text
 * comes from getNodeValue. Because result is created only in the constructor, calling parse again
 * on the same parser adds to the genres already collected.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import com.almevex.plugin.apps.BloccoGourmet.entity.Genre;
import com.almevex.plugin.apps.BloccoGourmet.entity.GenreRequestResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenreCodeXmlParser {
	public GenreRequestResult result;
	
	public GenreCodeXmlParser(){
		super();
		result =  new GenreRequestResult();
	}
	
	/**
	 * The method returns the untouched result when the root name is not results. Whitespace text
	 * and other non-element children are skipped.
	 */
	public GenreRequestResult parse(Node node){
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
						// A missing number or non-numeric text throws NumberFormatException from
						// Integer.valueOf.
						result.resultsAvailable = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("results_returned")){
						result.resultsReturned = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("results_start")){
						result.resultsStart = Integer.valueOf(getNodeValue(n));
					}
					else if(name.equals("genre")){
						Genre genre = parseGenre(n);
						result.resultsGenreList.add(genre);
					}
					break;
				}
			}
		}
		return result;
	}
	private Genre parseGenre(Node node){
		Genre genre = new Genre();
		NodeList nodeList = node.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++){
			Node n = nodeList.item(i);
			switch(n.getNodeType()){
			case Node.ELEMENT_NODE:
				String name = n.getNodeName();
				if(name.equals("code")){
					genre.code = getNodeValue(n);
				}
				else if(name.equals("name")){
					genre.name = getNodeValue(n);
				}
				break;
			}
		}
		return genre;
	}
	/**
	 * The method joins direct text and CDATA children in order, and returns an empty string when
	 * there are none.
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
