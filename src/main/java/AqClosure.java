/**
 * Captures a dispatcher, name and priority so that run() later forwards them to the static
 * StreamPlayer.dispatch, with two trailing null arguments.
 */
public final class AqClosure implements Runnable {

	private StreamPlayer dispatcher;
	private String name;
	private int priority;

	public AqClosure(StreamPlayer dispatcher_,String name_,int priority_) {
		dispatcher = dispatcher_;
		name = name_;
		priority = priority_;
	}

    public final void run() {
        StreamPlayer.dispatch(dispatcher,name,priority,null,null);
    }

}
