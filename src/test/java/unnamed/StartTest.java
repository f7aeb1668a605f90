package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

  @Test
  public void reachesTheMenuAtEachScreenSize() throws Exception {
    for (int[] size : new int[][] {{128, 160}, {176, 176}, {240, 320}}) {
      Emulator.startToMenu(size[0], size[1]);
      assertEquals(size[0], SoundGameCanvas.screenWidth);
      assertEquals(size[1], SoundGameCanvas.screenHeight);
    }
  }
}
