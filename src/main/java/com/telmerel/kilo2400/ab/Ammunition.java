/*
 * One bullet of the ammunition table. Diameter and length are kept in centimetres and mass in
 * grains. load and store go through the Database singleton; store adds a row while the id is -1
 * and updates the row otherwise. The fields have no initializers, because PersistentData's
 * constructor runs load or applyDefaults before they would run.
 */
package com.telmerel.kilo2400.ab;

public class Ammunition extends PersistentData {
	public Ammunition() {
		super();
	}

	public Ammunition(long id) {
		super(id);
	}

	@Override
	public void load() {
		Database.getInstance().refreshAmmunition(this);
		dirty = false;
	}

	@Override
	public void store() {
		if (getID() == -1) {
			Database.getInstance().addAmmunition(this);
		} else {
			Database.getInstance().updateAmmunition(this);
		}
		dirty = false;
	}

	@Override
	protected boolean isDirty() {
		return dirty;
	}

	@Override
	protected void applyDefaults() {
		name = vendor = type = brand = partNumber = "";
		dirty = true;
	}

	public void setDiameter(double value, UnitType unit) {
		setDiameterCm(unit == UnitType.INCHES ? UnitType.inches2Cm(value) : value);
	}

	public void setLength(double value, UnitType unit) {
		setLengthCm(unit == UnitType.INCHES ? UnitType.inches2Cm(value) : value);
	}

	/**
	 * Grains are the only mass unit there is.
	 */
	public void setMass(double value, UnitType unit) {
		setMassGrains(value);
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; dirty = true; }
	public long getID01() { return id01; }
	public void setID01(long id01) { this.id01 = id01; dirty = true; }
	public String getVendor() { return vendor; }
	public void setVendor(String vendor) { this.vendor = vendor; dirty = true; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; dirty = true; }
	public String getBrand() { return brand; }
	public void setBrand(String brand) { this.brand = brand; dirty = true; }
	public String getPartNumber() { return partNumber; }
	public void setPartNumber(String partNumber) { this.partNumber = partNumber; dirty = true; }
	public double getDiameterCm() { return diameterCm; }
	public void setDiameterCm(double diameterCm) { this.diameterCm = diameterCm; dirty = true; }
	public double getLengthCm() { return lengthCm; }
	public void setLengthCm(double lengthCm) { this.lengthCm = lengthCm; dirty = true; }
	public double getMassGrains() { return massGrains; }
	public void setMassGrains(double massGrains) { this.massGrains = massGrains; dirty = true; }
	public double getG1Bc() { return g1Bc; }
	public void setG1Bc(double g1Bc) { this.g1Bc = g1Bc; dirty = true; }
	public double getG7Bc() { return g7Bc; }
	public void setG7Bc(double g7Bc) { this.g7Bc = g7Bc; dirty = true; }
	public long getRdwr() { return rdwr; }
	public void setRdwr(long rdwr) { this.rdwr = rdwr; dirty = true; }

	private String name;
	private long id01;
	private String vendor;
	private String type;
	private String brand;
	private String partNumber;
	private double diameterCm;
	private double lengthCm;
	private double massGrains;
	private double g1Bc;
	private double g7Bc;
	private long rdwr;
	private boolean dirty;
}
