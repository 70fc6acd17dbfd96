/*
 * Bundles a Classroom with a Curd value into one mutable object; the constructor sets both, and
 * either can be replaced later through its setter.
 */
package com.obrira.koala.event;

import com.obrira.core.Curd;
import com.obrira.koala.entity.Classroom;

public class ClassroomEvent {
    private Classroom classroom;
    private Curd curd;

    public ClassroomEvent( Classroom classroom,Curd curd){
        this.classroom=classroom;
        this.curd=curd;
    }

    public Classroom getClassroom() {
        return classroom;
    }

    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
    }

    public Curd getCurd() {
        return curd;
    }

    public void setCurd(Curd curd) {
        this.curd = curd;
    }
}
