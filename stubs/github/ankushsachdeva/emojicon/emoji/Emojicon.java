// Stand-in for the emoji library's Emojicon: one emoji character.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public String getEmoji() {
		return emoji;
	}
}
