/**
 * A simple string tokenizer. 
 */
public final class Tokenizer {

	private String text = null;        // source text
	private int position = 0;          // current position in text
	private String delimiters = " \t\r\n";  // token delimiters
	private StringBuffer tokenBuffer = new StringBuffer();  // return value buffer
	
	public Tokenizer() {
	}
	
	public Tokenizer(String text, String delimiters) {
		setTextAndDelimiters(text, delimiters);
	}
	
	private boolean isDelimiter(char ch) {
		if ( delimiters.indexOf(ch) >= 0 )
			return true;
		
		return false;
	}
	
	/**
	 * Returns the next maximal run of non-delimiter characters and leaves position just after it,
	 * or null when text is null or empty or only delimiters remain; for "  ab c" calls yield "ab",
	 * "c", then null.
	 */
	public final String nextToken() {
		if (text == null)
			return null;
		
		if (text.length() == 0)
			return null;
		
		if (position >= text.length())
			return null;
		
		// Skip delimiters
		while ( isDelimiter( text.charAt(position) ) ) {
			position++;
			
			if (position >= text.length())
				return null;
		}
		// The buffer is shared across calls, so it is cleared before each token.
		tokenBuffer.setLength(0);
		// Read till delimiter:
		while (!isDelimiter(text.charAt(position))) {
			tokenBuffer.append(text.charAt(position));
			position++;

			// Stops at the end of text so charAt is never called past the last character.
			if (position >= text.length())
				break;
		}

		String token = null;
		if (tokenBuffer.length() > 0)
			token = tokenBuffer.toString();

		return token;
	}
	
	private void resetPosition() {
		position = 0;
		tokenBuffer.setLength(0);
	}
		
	private void setText(String s) {
		// Resets first so a new text is read from index zero.
		resetPosition();
		text = s;
	}
	
	private void setTextAndDelimiters(String text, String delimiters) {
		setText(text);
		this.delimiters = delimiters;
	}
}
