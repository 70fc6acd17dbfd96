/*
 * Background task that fetches every charge record of the controller's student through
 * httpService. When it finishes, it copies every record whose type is not 1 into the controller's
 * observable list and drops the rest.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.koala.application.FxTask;
import com.obrira.koala.entity.ChargeRecord;

import java.util.ArrayList;
import java.util.List;

class StudentChargeRecordTask extends FxTask<List<ChargeRecord>> {
    final StudentChargeRecordController controller;
    StudentChargeRecordTask(StudentChargeRecordController controller){
        this.controller= controller;
    }
    @Override
    protected List<ChargeRecord> call() {
        // controller.student must be non-null here, or getStudentId throws a NullPointerException.
        return httpService.findChargeRecordByStudentId(controller.student.getStudentId());
    }

    @Override
    protected void finished(List<ChargeRecord> chargeRecords) {
        List<ChargeRecord> newChargeRecords=new ArrayList<>();
        // For example, records with types 0, 1 and 2 leave only the 0 and 2 records.
        for(ChargeRecord bean:chargeRecords){
            if(bean.getType() != 1){
                newChargeRecords.add(bean);
            }
        }
        // setAll replaces the list's contents in one change, so the table is redrawn once.
        controller.chargeRecordView.setAll(newChargeRecords);
    }
}
