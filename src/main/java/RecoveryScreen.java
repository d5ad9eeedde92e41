class RecoveryScreen {}
