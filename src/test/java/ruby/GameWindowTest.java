/*
 * Boots a new JRuby runtime before each test, adds the game directory's ruby folder to the load
 * path, maps Slick's Java packages into a Slick module and requires game_window, so every test
 * evaluates Ruby snippets against that class and compares their string form.
 */
package ruby;

import static org.junit.Assert.assertEquals;

import org.jruby.Ruby;
import org.junit.Before;
import org.junit.Test;

/** Loads the compiled game_window script the way src/main.rb does, after defining Slick. */
public class GameWindowTest {
    private Ruby ruby;

    @Before
    public void requireGameWindow() {
        ruby = Ruby.newInstance();
        // The game.dir system property must be set; if it is missing, Java concatenation puts the
        // literal text null into the load path and the require fails.
        ruby.evalScriptlet("require 'java'\n"
                + "$LOAD_PATH << '" + System.getProperty("game.dir") + "/ruby'\n"
                + "module Slick\n include_package 'org.newdawn.slick'\n include_package 'org.newdawn.slick.util'\nend\n"
                + "require 'game_window'");
    }

    private String eval(String script) {
        // Converts the returned Ruby object with toString, so asserts compare Ruby text such as
        // true, or an inspect string when the snippet calls inspect.
        return ruby.evalScriptlet(script).toString();
    }

    @Test
    public void gameIsTitledTestAndRendersTheImageAt20x20() {
        assertEquals("Test", eval("GameWindow.new.title"));
        assertEquals("true", eval("GameWindow.new.kind_of?(Slick::BasicGame)"));
        // The stub image's draw returns its own arguments, so [20, 20] shows that render called
        // draw with 20 and 20 and returned draw's result.
        assertEquals("[20, 20]", eval("game = GameWindow.new\n"
                + "image = Object.new\n"
                + "def image.draw(*at) at end\n"
                + "game.instance_variable_set(:@image, image)\n"
                + "game.render(nil, nil).inspect"));
        assertEquals("nil", eval("GameWindow.new.update(nil, 16).inspect"));
    }

    @Test
    public void everyMethodChecksItsArgumentCount() {
        // Each lambda uses a wrong argument count; a call that raises nothing maps to none, which
        // breaks the joined string.
        assertEquals("ArgumentError ArgumentError ArgumentError ArgumentError", eval(
                "game = GameWindow.new\n"
                + "[lambda { GameWindow.new(1) }, lambda { game.init }, lambda { game.update(nil) },"
                + " lambda { game.render(nil, nil, nil) }].map { |call|\n"
                + " begin\n call.call\n 'none'\n rescue ArgumentError\n 'ArgumentError'\n end }.join(' ')"));
    }
}
