public interface ResponseProcessor {
	public Object handleKeyed(String key, AttributeReader spalt);
	
	public void handle(AttributeReader attributes);
	
	public ResponseProcessor createNext();
}
