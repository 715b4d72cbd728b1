/*
 * Progress-bar component. start sets a cycle count, each step advances it and shows a message, and
 * stop returns the meter to idle. paintComponent fills the clip area in proportion to step/total
 * and centers the current message. breakIt requests cancellation, which the next step call turns
 * into a stop followed by a Break exception.
 */
package com.ixnovia.repository.commander.mannot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class TimeMeter extends JComponent {
    private int total = 0;
    private int step;
    private String message = "";
    private long messageTime;
    /**
     * Message lifetime in milliseconds, checked only when painting.
     */
    private long messageExpiration = 5000L;
    private boolean errorMsg;
    private boolean broken;

    public Dimension getPreferredSize() {
        return new Dimension( 300, 20);
    }

    protected void paintComponent(Graphics g) {
        
        // The message is cleared lazily here, so an expired message stays visible until the next
        // repaint.
        if( System.currentTimeMillis() - messageTime > messageExpiration) {
            message = "";
            errorMsg = false;
        }
        Graphics2D g2d = (Graphics2D) g;
        Rectangle2D.Float clip = new Rectangle2D.Float();
        clip.setRect( g2d.getClipBounds());
        // When idle (total 0), the whole area is filled white.
        if( total > 0) {
            g2d.setColor( Color.cyan);
            // With width 300, step 3 and total 12, the bar is 75 pixels wide.
            clip.width = clip.width * step / total;
        }
        else g2d.setColor( Color.WHITE);
        g2d.fill( clip);
        Rectangle2D msgBounds = g2d.getFontMetrics().getStringBounds( message, g2d);
        // Baseline at mid-height plus half of ascent minus descent, which centers the text
        // vertically.
        double y = (g2d.getClipBounds().getHeight() / 2)
                + ( g2d.getFontMetrics().getAscent() - g2d.getFontMetrics().getDescent()) / 2;
        g2d.setColor( errorMsg? Color.RED : Color.BLACK);
        g2d.drawString( message,
                (float)(g2d.getClipBounds().getWidth() - msgBounds.getWidth()) / 2
                    , (float)y);
    }

    public void start( int cycles, String message) {
        total = cycles;
        step = 0;
        this.message = message;
        messageTime = System.currentTimeMillis();
        repaint();
    }

    public void step( String message) {
        if( broken) {
            // The flag is cleared first so the next run starts unbroken.
            broken = false;
            stop( message);
            throw new Break();
            }
        step++;
        this.message = message;
        messageTime = System.currentTimeMillis();
        repaint();
    }

    public void stop( String message) {
        total = 0;
        step = 0;
        this.message = message;
        messageTime = System.currentTimeMillis();
        repaint();
    }

    public void setMessage(String message, boolean error) {
        this.message = message;
        messageTime = System.currentTimeMillis();
        errorMsg = error;
        repaint();
    }

    public void breakIt() {
        broken = true;
    }

    public int getProcents() {
        // Integer percentage: step 3 of total 12 gives 25; total 0 raises ArithmeticException.
        return 100 * step / total;
    }

    /**
     * Unchecked, so it passes through step's callers without a throws clause.
     */
    static class Break extends RuntimeException{}
}
