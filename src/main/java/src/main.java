/*
 * Launches the game. It loads Java support, puts the Slick and LWJGL jars on the runtime classpath
 * and a Ruby directory on the load path, and exposes Slick's Java packages inside a Ruby module
 * named Slick. Then it requires game_window and builds an AppGameContainer around a new
 * GameWindow, configures it and starts it. __file__ runs these steps strictly in that order, since
 * each later step needs classes that the earlier ones make reachable. The local container holds
 * the game container across the configuration calls.
 */
package src;

import java.util.Arrays;

import org.jruby.RubyModule;
import org.jruby.RubyString;
import org.jruby.anno.JRubyMethod;
import org.jruby.ast.executable.AbstractScript;
import org.jruby.javasupport.util.RuntimeHelpers;
import org.jruby.runtime.Arity;
import org.jruby.runtime.Block;
import org.jruby.runtime.CallSite;
import org.jruby.runtime.DynamicScope;
import org.jruby.runtime.ThreadContext;
import org.jruby.runtime.builtin.IRubyObject;
import org.jruby.util.ByteList;

public class main extends AbstractScript {
    private final Class clazz;
    /**
     * Literal table: the Java support library, the three paths appended to the script's directory,
     * the two Java package names, the script to require and the message printed.
     */
    private static final ByteList[] byteLists = new ByteList[8];
    
    static {
        byteLists[0] = ByteList.create("java");
        byteLists[1] = ByteList.create("/../lib/slick.jar");
        byteLists[2] = ByteList.create("/../lib/lwjgl.jar");
        byteLists[3] = ByteList.create("/../ruby");
        byteLists[4] = ByteList.create("org.newdawn.slick");
        byteLists[5] = ByteList.create("org.newdawn.slick.util");
        byteLists[6] = ByteList.create("game_window");
        byteLists[7] = ByteList.create("Testing Rawr");
    }
    public main() {
        try {
            clazz = Class.forName("src.main");
            filename = "src/main.rb";
            // Slots are filled from 25 down to 0, and each getCallSite index below matches the
            // method named there; for example 1, 5 and 9 are the three << sites.
            callSites = setFunctionalCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setFunctionalCallSite(setFunctionalCallSite(setFunctionalCallSite(setFunctionalCallSite(setCallSite(setFunctionalCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(setCallSite(new CallSite[26],25,"start"),24,"set_verbose"),23,"set_show_fps"),22,"set_minimum_logic_update_interval"),21,"set_target_frame_rate"),20,"set_display_mode"),19,"new"),18,"AppGameContainer"),17,"new"),16,"puts"),15,"require"),14,"include_package"),13,"include_package"),12,"dirname"),11,"+"),10,"expand_path"),9,"<<"),8,"dirname"),7,"+"),6,"expand_path"),5,"<<"),4,"dirname"),3,"+"),2,"expand_path"),1,"<<"),0,"require");
            // Four fixnum slots, holding 340, 440, 30 and 30, and ten constant slots, indices 0 to
            // 9.
            initFixnums(4);
            initConstants(10);
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }
  
    @JRubyMethod(name = "__file__", frame = true, required=0, optional=0, rest=false)
    public IRubyObject __file__(ThreadContext context, IRubyObject self, Block block) {
        IRubyObject container;
        setPosition(context, 0);
        getCallSite(0).call(context, self, self, context.getRuntime().newStringShared(getByteList(0)));
        setPosition(context, 2);
        // Appends File.expand_path(File.dirname(filename) + "/../lib/slick.jar") to $CLASSPATH.
        // With filename src/main.rb, dirname gives src, so the argument is src/../lib/slick.jar,
        // which expands against the working directory to its lib/slick.jar.
        getCallSite(1).call(context, self, RuntimeHelpers.getGlobalVariable(context.getRuntime(), "$CLASSPATH"), getCallSite(2).call(context, 
            self, getConstant(context, "File", 0), getCallSite(3).call(context, 
                self, getCallSite(4).call(context, 
                    self, getConstant(context, "File", 1), RubyString.newString(context.getRuntime(), filename)), context.getRuntime().newStringShared(getByteList(1)))));
        setPosition(context, 3);
        // Same pattern for the LWJGL jar, using call sites 5 to 8 and constant slots 2 and 3.
        getCallSite(5).call(context, self, RuntimeHelpers.getGlobalVariable(context.getRuntime(), "$CLASSPATH"), getCallSite(6).call(context, 
            self, getConstant(context, "File", 2), getCallSite(7).call(context, 
                self, getCallSite(8).call(context, 
                    self, getConstant(context, "File", 3), RubyString.newString(context.getRuntime(), filename)), context.getRuntime().newStringShared(getByteList(2)))));
        setPosition(context, 4);
        // Adds the ruby directory beside src to $LOAD_PATH, so the later require of game_window
        // can be found there.
        getCallSite(9).call(context, self, RuntimeHelpers.getGlobalVariable(context.getRuntime(), "$LOAD_PATH"), getCallSite(10).call(context, 
            self, getConstant(context, "File", 4), getCallSite(11).call(context, 
                self, getCallSite(12).call(context, 
                    self, getConstant(context, "File", 5), RubyString.newString(context.getRuntime(), filename)), context.getRuntime().newStringShared(getByteList(3)))));
        setPosition(context, 6);
        // Must run after the jars are on the classpath, because include_package names packages
        // that live in slick.jar.
        module__0$RUBY$Slick(context, self, IRubyObject.NULL_ARRAY, Block.NULL_BLOCK);
        setPosition(context, 12);
        // Loads GameWindow, which needs the Slick module to exist first because its superclass is
        // read from it.
        getCallSite(15).call(context, self, self, context.getRuntime().newStringShared(getByteList(6)));
        setPosition(context, 14);
        getCallSite(16).call(context, self, self, context.getRuntime().newStringShared(getByteList(7)));
        setPosition(context, 16);
        // Resolve Slick::AppGameContainer
        IRubyObject constant;
        int isModule;
        constant = getConstant(context, "Slick", 6);
        // A module Slick yields AppGameContainer as its constant; otherwise call site 18 is sent
        // to the Slick value.
        isModule = ((RuntimeHelpers.checkIsModule(constant) instanceof RubyModule) ? 1 : 0);
        switch (isModule) {
            case 1: 
                constant = ((RubyModule)getConstant(context, "Slick", 7)).fastGetConstantFrom("AppGameContainer");
                break;
            default: 
                constant = getCallSite(18).call(context, self, getConstant(context, "Slick", 8));
                break;
        }
        // container = Slick::AppGameContainer.new(GameWindow.new), with GameWindow looked up at
        // top level through constant slot 9.
        container = getCallSite(17).call(context, self, constant, getCallSite(19).call(context, self, getConstant(context, "GameWindow", 9)));
        setPosition(context, 17);
        context.pollThreadEvents();
        // Follows Slick's setDisplayMode(width, height, fullscreen): a 340 by 440 window, not
        // fullscreen.
        getCallSite(20).call(context, 
            self, container, getFixnum(context.getRuntime(), 0, 340), getFixnum(context.getRuntime(), 1, 440), context.getRuntime().getFalse());
        setPosition(context, 18);
        // The target frame rate and, next, the minimum logic update interval both get 30, from
        // fixnum slots 2 and 3.
        getCallSite(21).call(context, self, container, getFixnum(context.getRuntime(), 2, 30));
        setPosition(context, 19);
        getCallSite(22).call(context, self, container, getFixnum(context.getRuntime(), 3, 30));
        setPosition(context, 20);
        context.pollThreadEvents();
        // Turns off the FPS display, and the next call turns off verbose output.
        getCallSite(23).call(context, self, container, context.getRuntime().getFalse());
        setPosition(context, 21);
        context.pollThreadEvents();
        getCallSite(24).call(context, self, container, context.getRuntime().getFalse());
        setPosition(context, 22);
        // start runs the container, and whatever it returns is the value of the whole script.
        return getCallSite(25).call(context, self, container);
    }
    
    /**
     * Opens or creates the module Slick in the current namespace and, with it as receiver, calls
     * include_package for org.newdawn.slick and org.newdawn.slick.util, so their Java classes
     * resolve as constants under Slick. The module frame is popped in finally, and the method
     * returns nil.
     */
    public IRubyObject module__0$RUBY$Slick(ThreadContext context, IRubyObject self, Block block) {
        DynamicScope scope;
        RubyModule slickModule;
        IRubyObject nil = context.getRuntime().getNil();
        slickModule = RuntimeHelpers.prepareClassNamespace(context, nil);
        slickModule = slickModule.defineOrGetModuleUnder("Slick");
        context.preCompiledClass(slickModule, new String[] { });
        scope = context.getCurrentScope();
        Arrays.fill(scope.getValues(), nil);
        try {
            setPosition(context, 7);
            getCallSite(13).call(context, slickModule, slickModule, context.getRuntime().newStringShared(getByteList(4)));
            setPosition(context, 8);
            getCallSite(14).call(context, slickModule, slickModule, context.getRuntime().newStringShared(getByteList(5)));
        } finally {
            context.postCompiledClass();
        }
        return nil;
    }
    
    public IRubyObject module__0$RUBY$Slick(ThreadContext context, IRubyObject self, IRubyObject[] args, Block block) {
        Arity.checkArgumentCount(context.getRuntime(), args, 0, 0);
        return module__0$RUBY$Slick(context, self, block);
    }
    
    public IRubyObject __file__(ThreadContext context, IRubyObject self, IRubyObject[] args, Block block) {
        Arity.checkArgumentCount(context.getRuntime(), args, 0, 0);
        return __file__(context, self, block);
    }

    public IRubyObject load(ThreadContext context, IRubyObject self, IRubyObject[] args, Block block) {
        try {
            // Declares container as the script's top-level local before running it; postLoad in
            // finally undoes the load frame.
            RuntimeHelpers.preLoad(context, RuntimeHelpers.constructStringArray("container"));
            return __file__(context, self, args, block);
        } finally {
            RuntimeHelpers.postLoad(context);
        }
    }
    
    /**
     * Same standalone launch as in game_window, but for this script.
     */
    public static void main(String[] args) {
        main script = new main();
        org.jruby.RubyInstanceConfig config = new org.jruby.RubyInstanceConfig();
        config.setArgv(args);
        org.jruby.Ruby ruby = org.jruby.Ruby.newInstance(config);
        script.load(ruby.getCurrentContext(), ruby.getTopSelf(), IRubyObject.NULL_ARRAY, Block.NULL_BLOCK);
    }
  
    /**
     * Records src/main.rb and the given position in the thread context for error reports.
     */
    private static void setPosition(ThreadContext context, int position) {
        context.setFileAndLine("src/main.rb", position);
    }

    private static final ByteList getByteList(int index) {
        return byteLists[index];
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any throwable escape; callers write throw rethrow(t) only to
        // satisfy the compiler's flow checks.
        throw (T) thrown;
    }
}
