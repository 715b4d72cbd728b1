/*
 * Lays out a status bar of three lowered-bevel cells in one GridBag row: the project title, the
 * project location text and a third label with a hand-drawn diagonal corner grip. The first two
 * cells have fixed padding, and the third takes all extra width. Only the first two have text
 * setters. main builds a frame to show the bar.
 */
package com.ixnovia.repository.commander;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class StatusBar extends JPanel {

	protected JLabel projectTitle;
	protected JLabel projectPlaced;
	protected JLabel ped;
	
	public StatusBar(String title, String placed, String pad) {
	    setLayout(new GridBagLayout());
	    
	    // The bevel colours are derived from the panel's own background, with highlights two steps
	    // brighter and shadows two steps darker.
	    Border bb = new BevelBorder(BevelBorder.LOWERED, 
									this.getBackground().brighter().brighter(), 
									this.getBackground(),
									this.getBackground().darker().darker(),
									this.getBackground());

	    // GridBagLayout stores a copy of the constraints when each label is added, so one object
	    // is changed and reused for all three cells. Fields that are not reset carry over, for
	    // example weightx 0 and fill NONE into the second cell.
	    GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 1;
	    constraints.gridy = 1;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    // Internal padding adds 70 pixels of width and 10 of height to the label's preferred size.
	    constraints.ipadx = 70;
	    constraints.ipady = 10;
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.insets = new Insets(0,0,2,1);
	    constraints.weightx = 0;
	    constraints.weighty = 0;
	    constraints.fill = GridBagConstraints.NONE;
	
	    projectTitle = new JLabel(title); 
	    projectTitle.setHorizontalAlignment(SwingConstants.CENTER);
        projectTitle.setHorizontalTextPosition(SwingConstants.CENTER);
	    // The preferred height is forced to 10 while the width keeps the text's own width; the
	    // ipady padding adds to it.
	    projectTitle.setPreferredSize(new Dimension(projectTitle.getPreferredSize().width, 10));
	    projectTitle.setBorder(bb);
	    add(projectTitle, constraints);
	
	    constraints.gridx = 2;
	    constraints.gridy = 1;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    // The location cell gets 220 pixels of extra width.
	    constraints.ipadx = 220;
	    constraints.ipady = 10;
	    constraints.anchor = GridBagConstraints.CENTER;
	    constraints.insets = new Insets(0,1,2,1);
	
	    projectPlaced = new JLabel(placed);
		projectPlaced.setPreferredSize(new Dimension(projectPlaced.getPreferredSize().width, 10));
		projectPlaced.setHorizontalTextPosition(SwingConstants.LEFT);
		projectPlaced.setHorizontalAlignment(SwingConstants.LEFT);
		projectPlaced.setBorder(bb);
		add(projectPlaced, constraints);
	
	    constraints.gridx = 3;
	    constraints.gridy = 1;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    constraints.ipadx = 80;
	    constraints.ipady = 10;
	    // With weight 1 and horizontal fill, this last cell absorbs all the spare width of the
	    // bar.
	    constraints.weightx = 1.0;
	    constraints.anchor = GridBagConstraints.CENTER;
	    constraints.insets = new Insets(0,1,2,1);
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	
	    ped = new PedLabel(pad);
		ped.setPreferredSize(new Dimension(ped.getPreferredSize().width, 10));
		ped.setBorder(bb);
		add(ped, constraints);	

	}
		
	public void setProjectTitleText(String text) {
		projectTitle.setText(text);
	}
	
	public void setProjectPlacedText(String text) {
		projectPlaced.setText(text);
	}
	
	/**
	 * A label whose paint draws the grip as diagonal lines in its bottom-right corner, over the
	 * normal label painting.
	 */
	protected class PedLabel extends JLabel {
	
		public PedLabel(String text) {
		  super(text);
		}
	    			
		public void paint(Graphics gr) {
		   	super.paint(gr);
		    // Only the width and height are used, so the lines are drawn relative to the label's
		    // own corner.
		    Rectangle rect = this.getBounds();
		    int xend = rect.width;
		    int yend = rect.height;
		    	    
		    Graphics2D g2d = (Graphics2D) gr;
		    // Lines drawn in this background colour act as gaps between the white and black lines,
		    // giving the ridged look.
		    Color ncol = g2d.getBackground();
		    Line2D line2d = new Line2D.Float();

			g2d.setColor(Color.white);
		    // Each line runs at 45 degrees from (xend - k, yend) to (xend, yend - k); for k = 10
		    // on a 100x20 label, from (90, 20) to (100, 10).
		    line2d.setLine(xend - 10, yend, xend, yend - 10);
		    g2d.draw(line2d);

		    g2d.setColor(ncol);
			line2d.setLine(xend - 9, yend, xend, yend - 9);
			g2d.draw(line2d);

		    g2d.setColor(ncol);
		    line2d.setLine(xend - 8, yend, xend, yend - 8);
		    g2d.draw(line2d);		    

			g2d.setColor(Color.black);
			line2d.setLine(xend - 7, yend, xend, yend - 7);
			g2d.draw(line2d);

			g2d.setColor(Color.white);
			line2d.setLine(xend - 6, yend, xend, yend - 6);
			g2d.draw(line2d);

			g2d.setColor(ncol);
			line2d.setLine(xend - 5, yend, xend, yend - 5);
			g2d.draw(line2d);

			g2d.setColor(Color.black);
			line2d.setLine(xend - 4, yend, xend, yend - 4);
			g2d.draw(line2d);

			g2d.setColor(Color.white);
			line2d.setLine(xend - 3, yend, xend, yend - 3);
			g2d.draw(line2d);

			g2d.setColor(Color.black);
			line2d.setLine(xend - 1, yend, xend, yend - 1);
			g2d.draw(line2d);

			g2d.setColor(ncol);
			// The last two lines are drawn in the background colour along the bottom edge and then
			// the right edge at yend and xend.
			line2d.setLine(xend - 10, yend, xend, yend);
			g2d.draw(line2d);

			g2d.setColor(ncol);
			line2d.setLine(xend, yend - 10, xend, yend);
			g2d.draw(line2d);
		    
	   }

	}
	 
	/**
	 * Opens a demo frame with the bar at the bottom; closing the frame exits the program.
	 */
	public static void main(String arguments[]) {
		
		JFrame frame = new JFrame("testik");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		
		StatusBar bar = new StatusBar("  C:\\testik","project:","PAD");
		frame.getContentPane().add(bar, BorderLayout.SOUTH);
		
		frame.pack();
		frame.show();	
	
	}
	
}
