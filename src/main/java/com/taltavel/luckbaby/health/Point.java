package com.taltavel.luckbaby.health;

/**
 * A circle on a progress view: its centre and radius in pixels.
 */
public class Point {
    private float x, y, radius;

    public Point(float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getRadius() {
        return radius;
    }
}
