/*
 * Pull tokenizer over an in-memory markup string. Each next() call advances past whitespace and
 * returns a token type, and getTagName, getAttribute and getText describe only that latest token.
 * Attribute values are read as single-quoted text, and entity and backslash handling happen in
 * readQuoted. readChunk takes raw characters from the current position for content that is not
 * tokenized.
 */
package core;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class MarkupTokenizer{
        public String input; 
	private int position;
	private int current;
	private int previous;
	// 1: end of input, 2: start tag, 3: end tag or end of a start tag, 4: text
	private int tokenType = 0;
	private String tagName;
	private Hashtable attributes = new Hashtable();
	private String text;
	private boolean inTag = false;
		
	public MarkupTokenizer(String input) throws Exception,UnsupportedEncodingException{
		this.input=input;
		position = 0;
	}
	
	private int readChar(){
		if(position>=input.length()){
			return -1;
		}
		int ret=input.charAt(position++);
		return ret;
	}
	
	public int next() throws Exception{
		previous=current;
		current = readChar();
		if(current<=' '){
			while(current != -1){
				if((current = readChar())>' ')
					break;
			}
		}
		if(current == -1){
			tokenType = 1;
			return tokenType;
		}
		// Text reading stops after consuming '<', so the next call sees previous == '<' and starts
		// the tag at the current character. For example, with "hi<b>" the text token "hi" ends on
		// '<' and the next call begins at 'b'.
		if(current == '<' || (previous == '<' && !inTag)){
			inTag = true;
			tagName = null;
			text=null;
			attributes.clear();
			if(current == '<'){
				current = readChar();
			}
			if(current == '/'){
				tokenType = 3;
				current = readChar();
				tagName = readName('>');
				inTag = false;
			}else
			if(current=='?' || current=='!'){
				// skip declarations and comments
				while((current = readChar()) != '>' && current != -1);
				// The token that follows the declaration is returned in its place.
				next();
			}
			else{
				tokenType = 2;
				tagName = null;
				Object atVal = null;
				tagName = readName(' ');
				String atId=null;
				String tmp=null;
				// Each attribute is expected as name='value'. The two reads skip '=' and the
				// opening quote, and an immediate quote means an empty value.
				while(current == ' '){
					current = readChar();
					atId = readName('=');
					current = readChar();
					current = readChar();
					if(current=='\''){
						atVal ="";
					}else{
						atVal = readQuoted('\'');
					}
					current = readChar();
					attributes.put(atId, atVal);
				}
				// A trailing '/' keeps inTag set, so the following '>' yields an end token;
				// "<br/>" gives a start token and then an end token.
				if(current != '/'){
					inTag = false;
				}
			}
		} else
		if(current == '>' && inTag == true){
			tokenType = 3;
			inTag = false;
		} 
		else{
			tagName = null;
			attributes.clear();
			tokenType = 4;
			text= readQuoted('<');
		}
		return tokenType;
	}
	
	public String getTagName(){
		return tagName;
	}
	
	public String getAttribute(String name){
		return (String)attributes.get(name);
	}
	
	public String getText(){
		return this.text;
	}
	
	private String readQuoted(int terminator) throws Exception{
		StringBuffer sb=new StringBuffer("");
		do{
			if(current == '&'){
				// entities are recognised by their first letter only
				current = readChar();
				switch (current){
					case 'a' : {
									 if(readChar()=='m'){
										sb.append('&');
									 }else{
										sb.append('\'');
									 }
										break;
								  }
					case 'g' : sb.append('>'); break;

					case 'l' : sb.append('<'); break;

					case 'n' : sb.append(' '); break;

					case 'q' : sb.append('"'); break;

					default: sb.append('?');
				}
				while((current = readChar()) != ';' && current != -1);
			}else 
			if(current=='\\'){
				current=readChar();
				if(current==terminator){
					sb.append('\\');
					break;
				}else
				if(current=='&'){
					sb.append('\\');
				}
				else
				if(current=='<'){
					sb.append('\\');
					break;
				}
				else
				if(current=='\\'){
					sb.append("\\\\");
				}
				else{
					sb.append('\\');
					sb.append((char)current);
				}
			}
			else{
				sb.append((char)current);
			}
			// After a backslash followed by '&', current stays '&' without reading on, so the next
			// loop pass decodes the entity.
			if((current = current!='&' ? readChar() : '&')== terminator || current==-1){
				break;
			}
						
		}while(true);
		String ret="";
		try{
			ret=sb.toString();
		}catch(Exception ex){ex.printStackTrace();}
		return ret;
	}
	
	private String readName(int terminator) throws Exception{
		StringBuffer tagName = new StringBuffer("");
		do{
			tagName.append((char)current);
			if((current = readChar()) == terminator || current== '>' || current=='/' || current==-1){
				break;
			}
		}while(true);
		return tagName.toString();
	}

	/**
	 * size must fit within the remaining input; position advances past the returned characters.
	 */
	public String readChunk(int size){
		StringBuffer sb=null;
		String ret=input.substring(position,position+size);
		position=position+size;
		return ret;
	}
}
