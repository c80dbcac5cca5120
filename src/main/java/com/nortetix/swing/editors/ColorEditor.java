/*
 * Edits a Color property through a small panel: a swatch button that paints the current color and
 * opens a modal color chooser, and a Clear button that sets the value to null. Every change goes
 * through setValue, which refreshes the swatch background and tooltip and then fires change
 * events. Listeners are registered both with the inherited support and with a second
 * PropertyChangeSupport. As a result, each change reaches a listener twice: once with no property
 * name and once named "value". The nested Wrapper gives PropertyEditorComponent an instance whose
 * Clear button is hidden.
 */
package com.nortetix.swing.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditorSupport;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorEditor extends PropertyEditorSupport 
{
	private JPanel colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
	protected JButton colorButton;
	/**
	 * Second listener list, used only to fire the named "value" event alongside the inherited
	 * unnamed one.
	 */
	transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private JButton clearButton;

	public ColorEditor()
	{
		this(false);
	}

	public ColorEditor(boolean nullable)
	{
		// Paints the whole button area itself before the normal painting, using the current color
		// or a light grey (238, 238, 238) while the value is null.
		colorButton = new JButton("")
		{
			@Override
			public void paintComponent(Graphics g) {
				if(getValue() != null) {
					g.setColor(getValue());
				} else {
					g.setColor(new Color(238, 238, 238));
				}
				g.fillRect(0, 0, getSize().width, getSize().height);
				super.paintComponent(g);
			}
		};
		colorButton.setOpaque(true);
		// No value has been set yet at construction, so this background starts out null until
		// setValue runs.
		colorButton.setBackground(getValue());
		// Without this, the button's own content fill would paint over the swatch drawn in
		// paintComponent.
		colorButton.setContentAreaFilled(false);
		colorButton.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		colorButton.setPreferredSize(new Dimension(16, 16));

		// Open a color chooser dialog when the button is clicked
		colorButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// The preview shows the selection as the label's background; it starts
						// from the current value, or black when the value is null.
						JLabel previewLabel = new JLabel("----------------", JLabel.CENTER);
						previewLabel.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 48));
						previewLabel.setSize(previewLabel.getPreferredSize());
						previewLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
						previewLabel.setOpaque(true);
						if (getValue() != null) {
							previewLabel.setBackground(getValue());
						} else {
							previewLabel.setBackground(Color.BLACK);
						}

						JColorChooser colorChooser;
						if(ColorEditor.this.getValue() != null) {
							colorChooser = new JColorChooser(ColorEditor.this.getValue());
						} else {
							colorChooser = new JColorChooser(Color.BLACK);
						}

						colorChooser.setPreviewPanel(previewLabel);
						final ColorSelectionModel model = colorChooser.getSelectionModel();

						// Keeps the preview background in step with each selection change while
						// the dialog is open.
						model.addChangeListener(new ChangeListener()
						{
							public void stateChanged(ChangeEvent evt)
							{
								ColorSelectionModel model = (ColorSelectionModel)evt.getSource();
								previewLabel.setBackground(model.getSelectedColor());
							}
						});

						ActionListener okActionListener = new ActionListener()
						{
							public void actionPerformed(ActionEvent actionEvent)
							{
								// Runs only for OK; the cancel listener passed to createDialog is
								// null, so Cancel closes the dialog and leaves the value
								// unchanged.
								if(colorChooser.getColor() != null) {
									ColorEditor.this.setValue(colorChooser.getColor());
								}
							}
						};

						// The dialog is modal, so setVisible blocks until the user closes it.
						JDialog dialog = JColorChooser.createDialog(null, "Change Button Background", true, colorChooser, okActionListener, null);
						dialog.setVisible(true);
					}
				});

		colorPanel.add(colorButton);

		clearButton = new JButton(new AbstractAction("Clear")
		{
			public void actionPerformed(ActionEvent e)
			{
				ColorEditor.this.setValue(null);
			}
		});
		// Button visibility is the only nullable state: isNullable reads it back, and setNullable
		// changes it.
		clearButton.setVisible(nullable);
		colorPanel.add(clearButton);
	}

	/**
	 * Will the 'clear' button be shown when the custom editor is displayed? Will the getValue() possibility be null?
	 */
	public void setNullable(boolean nullable)
	{
		clearButton.setVisible(nullable);
	}

	public boolean isNullable()
	{
		return clearButton.isVisible();
	}

	public void setValue(Object value)
	{
		super.setValue(value);
		// A null value casts cleanly and gives the tooltip "null"; a pure red value gives
		// "rgb(255, 0, 0)".
		colorButton.setBackground((Color)value);
		colorButton.setToolTipText(colorDescription((Color)value));
		firePropertyChange();
	}

	@Override
	public boolean supportsCustomEditor()
	{
		return true;
	}

	@Override
	public Color getValue()
	{
		return (Color)super.getValue();
	}

	@Override
	public Component getCustomEditor()
	{
		return colorPanel;
	}

	private String colorDescription(Color c)
	{
		if(c == null) return "null";
		else return "rgb(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
	}

	/**
	 * Each listener goes into both lists, which is why it later receives both events fired by
	 * firePropertyChange.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		super.addPropertyChangeListener(listener);
		pcs.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
		super.removePropertyChangeListener(listener);
		pcs.removePropertyChangeListener(listener);
	}

	public void firePropertyChange()
	{
		super.firePropertyChange();
		// Old value is always null here, so PropertyChangeSupport fires even when the new value is
		// also null.
		pcs.firePropertyChange("value", null, getValue());
	}

	public static final class Wrapper extends PropertyEditorComponent
	{
		public Wrapper()
		{
			super(new ColorEditor());
		}

	}

}
