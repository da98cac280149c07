package jp.welmerex.sdk;

/**
 * Turns every lyrics type into the same per-line shape: token_table[i] holds the tokens, and
 * time_table[i] holds a start and end pair for each token.
 */
class SpParsedLyrics {

	public SpLyricsType type;

	public String[][] token_table;
	public int[][] time_table;

	public int[] start_times;
	public int[] end_times;

	public SpParsedLyrics(SpLyrics lyrics) {
		parse(lyrics);
	}

	public void parse(SpLyrics lyrics) {
		type = lyrics.type;
		switch (type) {
			case TXT:
				parseTxt(lyrics);
				break;
			case LSY:
				parseLsy((SpLsyLyrics) lyrics);
				break;
			case WSY:
				parseWsy((SpWsyLyrics) lyrics);
				break;
			default:
				// UNDEFINED and any other type are treated as plain text.
				parseTxt(lyrics);
				break;
		}
	}

	/**
	 * Text lines get start and end 0, so they carry no timing.
	 */
	public void parseTxt(SpLyrics lyrics) {
		int lyricLine = lyrics.lines.length;

		token_table = new String[lyricLine][];
		time_table = new int[lyricLine][];

		start_times = new int[lyricLine];
		end_times = new int[lyricLine];

		for (int i = 0; i < lyricLine; i++) {
			token_table[i] = new String[1];
			token_table[i][0] = lyrics.lines[i];
			time_table[i] = new int[2];
			time_table[i][0] = 0;
			time_table[i][1] = 0;

			start_times[i] = time_table[i][0];
			end_times[i] = time_table[i][1];
		}
	}

	public void parseLsy(SpLsyLyrics lyrics) {
		int lyricLine = lyrics.times.length;

		token_table = new String[lyricLine][];
		time_table = new int[lyricLine][];

		start_times = new int[lyricLine];
		end_times = new int[lyricLine];

		for (int i = 0; i < lyricLine; i++) {
			token_table[i] = new String[1];
			token_table[i][0] = lyrics.lines[i];
			time_table[i] = new int[2];
			time_table[i][0] = lyrics.times[i]; // start

			// A line ends where the next one starts. The last line ends at Integer.MAX_VALUE, so
			// it stays active from its start on. lines must be at least as long as times.
			if (i < lyricLine - 1) {
				time_table[i][1] = lyrics.times[i + 1]; // end
			} else {
				time_table[i][1] = Integer.MAX_VALUE; // The last line
			}

			start_times[i] = time_table[i][0];
			end_times[i] = time_table[i][1];
		}
	}

	public void parseWsy(SpWsyLyrics lyrics) {
		int lyricLine = lyrics.times.length;

		token_table = new String[lyricLine][];
		time_table = new int[lyricLine][];

		start_times = new int[lyricLine];
		end_times = new int[lyricLine];

		for (int i = 0; i < lyricLine; i++) {
			int tokenCount = lyrics.tokens[i].length;

			token_table[i] = new String[tokenCount];
			time_table[i] = new int[tokenCount * 2];

			for (int j = 0; j < tokenCount; ++j) {
				SpWsyLyrics.Token tk = lyrics.tokens[i][j];
				token_table[i][j] = tk.token;

				time_table[i][j * 2 + 0] = tk.start;
				time_table[i][j * 2 + 1] = tk.end;

				if (j == 0) {
					start_times[i] = tk.start;
					if (i > 0) {
						// A line ends at the next line's first token start, not at its own last
						// token's end. Only the last line uses its last token's end. A line with
						// no tokens sets neither its own start nor its own end, so both stay 0,
						// and the line before it ends at the next line's first token start.
						int k = i - 1;
						while (k > 0 && lyrics.tokens[k].length == 0) {
							k--;
						}
						end_times[k] = start_times[i];
					}
				}

				if (i == lyricLine - 1 && j == tokenCount - 1) {
					end_times[i] = time_table[i][j * 2 + 1];
				}
			}
		}
	}

	/**
	 * After clear the tables are null, and parse must run again before setLyrics is given this
	 * object.
	 */
	public void clear() {
		this.time_table = null;

		this.start_times = null;
		this.end_times = null;

		this.token_table = null;
	}

}
