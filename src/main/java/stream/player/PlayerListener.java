package stream.player;

import java.util.List;

/**
 * Receives a stream's ICY headers and its stream titles, on the thread that started the player.
 */
public interface PlayerListener {

    void onNewHeaders(String uri, List<String> icyName, List<String> icyDesc, List<String> icyBr,
            List<String> icyGenre, List<String> audioInfo);

    void onNewStreamTitle(String uri, String streamTitle);
}
