/*
 * Runs the game's menus in a headless emulator, with a fresh Phone for each test, by sending key
 * taps and reading the canvas's fields to see which menu is shown and what it lists. The tests
 * cover the start sequence, an option that survives a restart on the same in-memory store, the
 * exit question, a locked track and the About page. Each wait polls every 50 ms and fails with a
 * timed-out assertion at its deadline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class MenuIT {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void startShowsLogoThenTitleThenRootMenu() throws Exception {
        // No key is sent here, so the splash runs by itself: splashStep must reach 3 first and
        // then 1, in that order.
        Phone.waitFor("the logo", 5, () -> Phone.number(this.phone.canvas(), "splashStep") == 3);
        Phone.waitFor("the title", 20, () -> Phone.number(this.phone.canvas(), "splashStep") == 1);
        // menu() gives -1 unless the canvas is in mode 1 with its menu visible, so 0 here means
        // the root menu is actually on screen.
        Phone.waitFor("the root menu", 20, () -> this.phone.menu() == 0);
        assertEquals(Arrays.asList("Play", "Options", "Help", "About"), this.phone.items());
    }

    @Test
    public void changedOptionIsStillSetAfterRestart() throws Exception {
        this.phone.toMenu();
        this.phone.choose("Options");
        this.phone.choose("Sound");
        assertEquals("Sound  off", this.phone.items().get(0));
        // The first F2 goes back from Options to the root menu, and the second opens the exit
        // question, as the exit test below shows.
        this.phone.tap(KeyEvent.VK_F2);
        this.phone.tap(KeyEvent.VK_F2);
        this.phone.choose("Yes");
        Phone.waitFor("the game to end", 5, () -> !this.phone.running());

        // The restarted game runs on the same Phone, so the memory record store written before the
        // exit is still there.
        this.phone.restart();
        this.phone.toMenu();
        // Settings are read before Options is opened, so the value comes from what the game loaded
        // at start, not from the menu.
        assertEquals(0, this.phone.settings()[4]);
        this.phone.choose("Options");
        assertEquals("Sound  off", this.phone.items().get(0));
    }

    @Test
    public void exitQuestionGoesBackOnNoAndEndsTheGameOnYes() throws Exception {
        this.phone.toMenu();
        this.phone.tap(KeyEvent.VK_F2);
        assertEquals(11, this.phone.menu());
        this.phone.choose("No");
        assertEquals(0, this.phone.menu());
        assertTrue(this.phone.running());

        this.phone.tap(KeyEvent.VK_F2);
        this.phone.choose("Yes");
        Phone.waitFor("the game to end", 5, () -> !this.phone.running());
    }

    @Test
    public void lockedTrackShowsLockedAndDoesNotStart() throws Exception {
        this.phone.toMenu();
        this.phone.choose("Play");
        this.phone.choose("Practice");
        assertEquals(2, this.phone.menu());
        // RIGHT moves to the next track, whose name row is the game's own text 62 and whose third
        // row reads Locked.
        this.phone.tap(KeyEvent.VK_RIGHT);
        assertEquals(this.phone.text(62), this.phone.items().get(1));
        assertEquals("Locked", this.phone.items().get(2));

        this.phone.tap(KeyEvent.VK_ENTER);
        // Enter gets half a second to start anything, and the menu must still be 2 after it.
        Phone.pause(500);
        assertEquals(2, this.phone.menu());
        assertFalse(this.phone.items().isEmpty());
    }

    @Test
    public void aboutShowsTheSupportProperty() throws Exception {
        this.phone.toMenu();
        this.phone.choose("About");
        assertEquals(6, this.phone.menu());
        // The list is passed as the failure message, so a miss shows what the page did list.
        assertTrue(this.phone.items().toString(), this.phone.items().contains("support@example.com"));
    }
}
