/**
 * Declares callbacks that receive attribute readers, with or without a key, and can supply a
 * following processor.
 */
public interface ResponseProcessor {
	public Object handleKeyed(String key, AttributeReader reader);
	
	public void handle(AttributeReader attributes);
	
	public ResponseProcessor createNext();
}
