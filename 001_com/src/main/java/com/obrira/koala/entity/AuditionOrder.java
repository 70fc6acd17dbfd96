package com.obrira.koala.entity;

/**
 * 试听订单。AuditionOrderPayController hands an empty one to its DialogActionHandler only to
 * signal that the payment was saved; no caller reads a member.
 */
public class AuditionOrder {

}
