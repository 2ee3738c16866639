public final class StreamRenderer extends WorkerThread implements QueueListener {

	private int state = 0; // 0=unknown,1=static,2=static idle,3=stream,4=stream idle
	public final RequestQueue source; // input queue of buffers

	private final StreamPlayer player;
	public int renderMode = 0;

	private boolean renderRequested = true;
	private int stopCount = 0;
	private int lastStopCount = 0;
	private boolean chunkEmitted = false;

	public long pauseStart = 0L;
	public long pauseTotal = 0L;
	public int pauseCount = 0;
	private boolean inChunk = false;
	
	public StreamRenderer(RequestQueue source, StreamPlayer player, MediaController owner) {
		super(owner);
		this.source = source;
		this.player = player;
		this.source.addListener(this);
	}

	public final void setMode(int mode) {
		synchronized (this) {
			renderMode = mode;
			renderRequested = true;
			// Setting the flag under the lock means several setMode calls before one pass lead to
			// a single render.
			player.advanceEpoch();
			wakeUp();
		}
	}

	private boolean takeRenderFlag() {
		synchronized (this) {
			boolean requested = renderRequested;
			renderRequested = false;
			return requested;
		}
	}

	public final void onChange() {
		wakeUp();
	}


	public final void onStop() {
		stopCount++;
		player.advanceEpoch();
		super.onStop();
	}

	public final void onStart() {
		notifyEvent("*onRenderStartup");
		notifyEvent("*STARTUP");
	}
	
	
	private void snapshotCount() {
		this.lastStopCount = this.stopCount;
	}

	private boolean isCountCurrent() {
		return this.lastStopCount == this.stopCount;
	}

	// does all actual data processing
	public final void doWork() {
		// If onStop runs after this snapshot, isCountCurrent fails and the rest of this pass skips
		// every player call and the idle wait.
		snapshotCount();
		
		boolean renderFlag = takeRenderFlag();

		String staticValue = Config.getString("*STATIC");
		// Mode 0 is static; any other value streams.
		boolean staticSelected = this.renderMode == 0;

		if (staticSelected) {
			// Time spent in static mode does not count as a streaming pause.
			this.pauseStart = 0L;
			this.chunkEmitted = false;
			
			if (this.state != 1 && this.state != 2) {
				this.state = 1;
				notifyEvent("*onRenderModeStatic");
			}

			if (renderFlag) {
				if (this.state == 2) {
					this.state=1;
					notifyEvent("*onExitStaticIdle");
				}
				postEvent(staticValue);
			}

			if (this.state != 2) {
				this.state = 2;
				notifyEvent("*onEnterStaticIdle");
			}
			notifyEvent("*STATICIDLE");
			idleWait();
			return;
		}

		if (renderFlag) {
			notifyEvent("*onRenderModeStreaming");
			this.chunkEmitted = false;
		}

		if (this.state != 3 && this.state != 4) {
			this.state = 3;
			this.chunkEmitted = false;
		}

		Buffer chunk = null;
		synchronized (this) {
			// take and the inChunk flag change together, so isInChunk never misses a chunk that
			// has been taken.
			chunk = (Buffer) this.source.take();
			this.inChunk = chunk != null;
		}

		if (chunk != null) {
			try {
				recordPauseMetrics();

				if (this.state == 4) {
					notifyEvent("*onExitStreamingIdle");
					this.state = 3;
					this.chunkEmitted = false;
				}

				notifyEvent("*onChunkStart");
				long start = System.currentTimeMillis();
				playChunk(chunk);
				owner.addViewedMillis((int) (System.currentTimeMillis() - start));
				this.chunkEmitted = true;
				notifyEvent("*onChunkEnd");
			} finally {
				// The chunk is handed back to source even when playback throws.
				returnChunk(chunk);
				synchronized (this) {
					this.inChunk = false;
				}
			}
		} else {

			// pauseStart marks the first empty pass. Idle events fire only after
			// interstitial.delay ms, which defaults to 0 and so fires at once.
			if (this.pauseStart == 0L) {
				this.pauseStart = System.currentTimeMillis();
			}
			this.chunkEmitted = false;
			long delay = Config.getLong("interstitial.delay", 0L);
			if ((System.currentTimeMillis() - this.pauseStart) >= delay) {
				if (this.state != 4) {
					this.state = 4;
					notifyEvent("*onEnterStreamingIdle");
					notifyEvent("*NODATA");
				}
				notifyEvent("*STREAMINGIDLE");
			}
			idleWait();
		}
	}




	private void recordPauseMetrics() {
		// -1 means the previous pass also had a chunk, so there was no pause.
		if (this.pauseStart == 0L) {
			Config.setString("PERFORMANCE::PT", String.valueOf(-1));
			return;
		}

		long pause = System.currentTimeMillis() - this.pauseStart;
		Config.setString("PERFORMANCE::PT", String.valueOf(pause));
		this.pauseCount++;
		Config.setString("PERFORMANCE::PAUSE::COUNTER", String.valueOf(this.pauseCount));

		this.pauseTotal += pause;

		Config.setString("PERFORMANCE::PAUSE::AVG",
				String.valueOf(this.pauseTotal / this.pauseCount));

		// A stored -1 means no value yet. After pauses of 100 and 300 ms, MIN is 100, MAX is 300
		// and AVG, an integer division, is 200.
		long max = Config.getLong("PERFORMANCE::PAUSE::MAX",-1L);
		if (max < 0L)
			Config.setString("PERFORMANCE::PAUSE::MAX", String.valueOf(pause));
		if (pause > max)
			Config.setString("PERFORMANCE::PAUSE::MAX", String.valueOf(pause));

		long min = Config.getLong("PERFORMANCE::PAUSE::MIN",-1L);
		if (min < 0L)
			Config.setString("PERFORMANCE::PAUSE::MIN", String.valueOf(pause));
		if (pause < min)
			Config.setString("PERFORMANCE::PAUSE::MIN", String.valueOf(pause));

		this.pauseStart = 0L;
	}

	public final boolean isInChunk() {
		synchronized (this) {
			return this.inChunk;
		}
	}

	private void returnChunk(Buffer chunk) {
		this.source.offer(chunk);
	}

	// override method in superclass
	public final void idleWait() {
		if (this.owner != null) {
			this.owner.refreshVideo();
		}
		if (isCountCurrent()) {
			super.idleWait();
		}
	}

	// processes the given chunk
	private void playChunk(Buffer chunk) {
		if (isCountCurrent()) {
			this.player.startAt(chunk, this.chunkEmitted);
		}
	}

	/**
	 * Notification of a runtime event.
	 * The specified event is forwarded to the player.
	 */
	private void notifyEvent(String name) {
		if (isCountCurrent()) {
			this.player.loadStored(name);
		}
	}

	private void postEvent(String eventText) {
		if (eventText != null && isCountCurrent()) {
			this.player.runEncoded(eventText);
		}
	}
}
