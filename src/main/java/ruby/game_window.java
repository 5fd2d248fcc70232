/*
 * Defines the Ruby class GameWindow on the JRuby runtime, with Slick::BasicGame as its superclass,
 * and binds its four Ruby methods to the Java methods below. Loading runs load, then __file__,
 * then the class body, which resolves the superclass and registers initialize, init, update and
 * render through RuntimeHelpers.def by their Java method names. These methods share per-instance
 * state only through the @image instance variable: init stores a loaded image there and render
 * draws it, so render relies on init having run first, or draw is sent to nil. Call sites, cached
 * constants, fixnums and byte lists live in slots with fixed indices, and each use must keep to
 * those indices.
 */
package ruby;

import java.util.Arrays;

import org.jruby.RubyClass;
import org.jruby.RubyModule;
import org.jruby.anno.JRubyMethod;
import org.jruby.ast.executable.AbstractScript;
import org.jruby.internal.runtime.methods.CallConfiguration;
import org.jruby.javasupport.util.RuntimeHelpers;
import org.jruby.runtime.Arity;
import org.jruby.runtime.Block;
import org.jruby.runtime.CallSite;
import org.jruby.runtime.DynamicScope;
import org.jruby.runtime.ThreadContext;
import org.jruby.runtime.builtin.IRubyObject;
import org.jruby.util.ByteList;

/**
 * Each Ruby method has two Java entry points: a fixed-arity one holding the body, and an
 * IRubyObject[] overload that checks the argument count and delegates to it.
 */
public class game_window extends AbstractScript {
    private final Class clazz;
    /**
     * Two shared string literals: index 0 is the title handed to the superclass initialize, and
     * index 1 is the image path read in init.
     */
    private static final ByteList[] byteLists = new ByteList[2];
    
    static {
        byteLists[0] = ByteList.create("Test");
        byteLists[1] = ByteList.create("data/tetris-amarelo.png");
    }
    public game_window() {
        try {
            clazz = Class.forName("ruby.game_window");
            filename = "ruby/game_window.rb";
            // The nested calls fill the array from index 3 down to 0, so slot 0 is BasicGame, 1 is
            // new, 2 is Image and 3 is draw; every getCallSite index below depends on this layout.
            callSites = setFunctionalCallSite(setCallSite(setFunctionalCallSite(setCallSite(new CallSite[4],3,"draw"),2,"Image"),1,"new"),0,"BasicGame");
            // Two fixnum cache slots, both used by render for its coordinates, and six constant
            // slots, one for each getConstant index from 0 to 5.
            initFixnums(2);
            initConstants(6);
        } catch(Throwable t) {
            // Class.forName can throw a checked exception; rethrow passes it through unchanged
            // without a throws clause.
            throw rethrow(t);
        }
    }
  
    @JRubyMethod(name = "__file__", frame = true, required=0, optional=0, rest=false)
    public IRubyObject __file__(ThreadContext context, IRubyObject self, Block block) {
        setPosition(context, 0);
        return class_0$RUBY$GameWindow(context, self, Block.NULL_BLOCK);
    }
    
    public IRubyObject class_0$RUBY$GameWindow(ThreadContext context, IRubyObject self, Block block) {
        DynamicScope scope;
        IRubyObject constant;
        int isModule;
        RubyModule namespace;
        RubyClass rubyClass;
        IRubyObject nil = context.getRuntime().getNil();
        // Resolve the superclass Slick::BasicGame
        constant = getConstant(context, "Slick", 0);
        // checkIsModule gives a RubyModule when Slick is a module, and then BasicGame is read as a
        // constant inside it; otherwise the BasicGame call site is sent to the Slick value. Slots
        // 0, 1 and 2 cache the same name separately.
        isModule = ((RuntimeHelpers.checkIsModule(constant) instanceof RubyModule) ? 1 : 0);
        switch (isModule) {
            case 1: 
                constant = ((RubyModule)getConstant(context, "Slick", 1)).fastGetConstantFrom("BasicGame");
                break;
            default: 
                constant = getCallSite(0).call(context, self, getConstant(context, "Slick", 2));
                break;
        }
        // Checks that the resolved value can serve as a superclass before GameWindow is defined,
        // or reopened, in the current namespace.
        rubyClass = RuntimeHelpers.prepareSuperClass(context.getRuntime(), constant);
        namespace = RuntimeHelpers.prepareClassNamespace(context, nil);
        rubyClass = namespace.defineOrGetClassUnder("GameWindow", rubyClass);
        // Pushes GameWindow as the current class frame with no local names; the finally block pops
        // it even if a def throws.
        context.preCompiledClass(rubyClass, new String[] { });
        scope = context.getCurrentScope();
        // Starts every local slot of the new scope at nil.
        Arrays.fill(scope.getValues(), nil);
        try {
        {
            setPosition(context, 2);
            // Binds Ruby initialize, which takes no arguments, to method__1$RUBY$initialize.
            RuntimeHelpers.def(context,
                    rubyClass,
                    this,
                    "initialize",
                    "method__1$RUBY$initialize",
                    new String[] { }, 0, 0, 0, -1, CallConfiguration.FRAME_ONLY);
            {
                setPosition(context, 6);
                // init is the only method here that takes one parameter, container, and the only
                // one with a dummy scope besides its frame.
                RuntimeHelpers.def(context,
                    rubyClass,
                    this,
                    "init",
                    "method__2$RUBY$init",
                    RuntimeHelpers.constructStringArray("container"), 1, 1, 0, -1, CallConfiguration.FRAME_AND_DUMMY_SCOPE);
                {
                    setPosition(context, 10);
                    RuntimeHelpers.def(context,
                            rubyClass,
                            this,
                            "update",
                            "method__3$RUBY$update",
                            RuntimeHelpers.constructStringArray("container","delta"),
                            2, 2, 0, -1, CallConfiguration.FRAME_ONLY);
                    {
                        setPosition(context, 13);
                        // The value of this last def becomes the value of the whole class body.
                        return RuntimeHelpers.def(context,
                            rubyClass,
                            this,
                            "render",
                            "method__4$RUBY$render",
                            RuntimeHelpers.constructStringArray("container","graphics"), 2, 2, 0, -1, CallConfiguration.FRAME_ONLY);
                    }
                }
            }
        }
        } finally {
            context.postCompiledClass();
        }
    }
    
    /**
     * Checks first that super may be used from this frame, then calls the superclass initialize
     * with byte list 0 as its only argument and passes the block along.
     */
    @JRubyMethod(name = "initialize", frame = true, required=0, optional=0, rest=false)
    public IRubyObject method__1$RUBY$initialize(ThreadContext context, final IRubyObject self, Block block) {
        setPosition(context, 3);
        RuntimeHelpers.checkSuperDisabledOrOutOfMethod(context);
        return self.callSuper(context, RuntimeHelpers.constructObjectArray(context.getRuntime().newStringShared(getByteList(0))), block);
    }
    
    /**
     * Array entry point: anything but zero arguments makes Arity raise an ArgumentError before the
     * body runs.
     */
    public IRubyObject method__1$RUBY$initialize(ThreadContext context, final IRubyObject self, IRubyObject[] args, Block block) {
        Arity.checkArgumentCount(context.getRuntime(), args, 0, 0);
        return method__1$RUBY$initialize(context, self, block);
    }
    
    @JRubyMethod(name = "init", frame = true, required=1, optional=0, rest=false)
    public IRubyObject method__2$RUBY$init(ThreadContext context, final IRubyObject self, final IRubyObject container, Block block) {
        IRubyObject constant;
        int isModule;
        setPosition(context, 7);
        // Resolve Slick::Image
        constant = getConstant(context, "Slick", 3);
        // Same module test as for BasicGame, with constant slots 3 to 5 and call site 2 as the
        // fallback.
        isModule = ((RuntimeHelpers.checkIsModule(constant) instanceof RubyModule) ? 1 : 0);
        switch (isModule) {
            case 1: 
                constant = ((RubyModule)getConstant(context, "Slick", 4)).fastGetConstantFrom("Image");
                break;
            default: 
                constant = getCallSite(2).call(context, self, getConstant(context, "Slick", 5));
                break;
        }
        // Call site 1 sends new to the resolved Image class.
        return RuntimeHelpers.setInstanceVariable(
            getCallSite(1).call(context, self, constant, context.getRuntime().newStringShared(getByteList(1))), self, "@image");
    }
    
    public IRubyObject method__2$RUBY$init(ThreadContext context, final IRubyObject self, IRubyObject[] args, Block block) {
        // Exactly one argument is accepted, and args[0] becomes container.
        Arity.checkArgumentCount(context.getRuntime(), args, 1, 1);
        return method__2$RUBY$init(context, self, args[0], block);
    }
    
    /**
     * Ignores both arguments and returns nil, so each logic update does nothing.
     */
    @JRubyMethod(name = "update", frame = true, required=2, optional=0, rest=false)
    public IRubyObject method__3$RUBY$update(ThreadContext context, final IRubyObject self, final IRubyObject container, final IRubyObject delta, Block block) {
        return context.getRuntime().getNil();
    }
    
    public IRubyObject method__3$RUBY$update(ThreadContext context, final IRubyObject self, IRubyObject[] args, Block block) {
        Arity.checkArgumentCount(context.getRuntime(), args, 2, 2);
        return method__3$RUBY$update(context, self, args[0], args[1], block);
    }
    
    @JRubyMethod(name = "render", frame = true, required=2, optional=0, rest=false)
    public IRubyObject method__4$RUBY$render(ThreadContext context, final IRubyObject self, final IRubyObject container, final IRubyObject graphics, Block block) {
        setPosition(context, 14);
        return getCallSite(3).call(context, 
            self, RuntimeHelpers.getInstanceVariable(self, context.getRuntime(), "@image"), getFixnum(context.getRuntime(), 0, 20), getFixnum(context.getRuntime(), 1, 20));
    }
    
    public IRubyObject method__4$RUBY$render(ThreadContext context, final IRubyObject self, IRubyObject[] args, Block block) {
        Arity.checkArgumentCount(context.getRuntime(), args, 2, 2);
        return method__4$RUBY$render(context, self, args[0], args[1], block);
    }
    
    /**
     * Zero arguments only, then runs the class body.
     */
    public IRubyObject class_0$RUBY$GameWindow(ThreadContext context, IRubyObject self, IRubyObject[] args, Block block) {
        Arity.checkArgumentCount(context.getRuntime(), args, 0, 0);
        return class_0$RUBY$GameWindow(context, self, block);
    }
    
    public IRubyObject __file__(ThreadContext context, IRubyObject self, IRubyObject[] args, Block block) {
        Arity.checkArgumentCount(context.getRuntime(), args, 0, 0);
        return __file__(context, self, block);
    }
    
    /**
     * Wraps the run in a load frame with no top-level local names; postLoad in finally undoes it
     * even when the class body raises.
     */
    public IRubyObject load(ThreadContext context, IRubyObject self, IRubyObject[] args, Block block) {
        try {
            RuntimeHelpers.preLoad(context, new String[] { });
            return __file__(context, self, args, block);
        } finally {
            RuntimeHelpers.postLoad(context);
        }
    }
  
    /**
     * Standalone entry: builds a runtime whose ARGV is the command-line arguments and loads the
     * script against the top-level object.
     */
    public static void main(String[] args) {
        game_window script = new game_window();
        org.jruby.RubyInstanceConfig config = new org.jruby.RubyInstanceConfig();
        config.setArgv(args);
        org.jruby.Ruby ruby = org.jruby.Ruby.newInstance(config);
        script.load(ruby.getCurrentContext(), ruby.getTopSelf(), IRubyObject.NULL_ARRAY, Block.NULL_BLOCK);
    }
  
    /**
     * Records ruby/game_window.rb and the given position in the thread context, so errors raised
     * afterwards report that source position.
     */
    private static void setPosition(ThreadContext context, int position) {
        context.setFileAndLine("ruby/game_window.rb", position);
    }

    private static final ByteList getByteList(int index) {
        return byteLists[index];
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any throwable escape; the method never returns, and its
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
