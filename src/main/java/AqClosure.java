public final class AqClosure implements Runnable {

	private Dispatcher dispatcher;
	private String name;
	private int priority;

	public AqClosure(Dispatcher dispatcher_,String name_,int priority_) {
		dispatcher = dispatcher_;
		name = name_;
		priority = priority_;
	}

    public final void run() {
        Dispatcher.dispatch(dispatcher,name,priority,null,null);
    }

}
