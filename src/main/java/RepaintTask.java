/*
 * Timer task that moves the given splash canvas to its next stage on each run.
 */
import java.util.TimerTask;

public class RepaintTask extends TimerTask {

    private SplashCanvas canvas;

    public RepaintTask(final SplashCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        this.canvas.advanceStage();
    }
}
